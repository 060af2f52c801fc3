/*
 * Sends SDK events to the ad server as UTF-8 form-encoded POSTs and returns JSON replies through
 * RespHandler callbacks. Most request methods build their pairs on a new thread and call
 * RequestPost, which enqueues a PostHandle. Only the head of the static queue runs at a time,
 * guarded by Running. Success, Failure or Timeout remove that head and start the next one. A reply
 * counts as success only when its JSON "status" is true. The constructor must run before any
 * queued request, and setContext before any request reading preferences. pushViewed posts
 * directly, outside the queue.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.LorraVio.LorraVioSDK.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class ServerCom {
	private static final String TAG = "lorravio-sdk: ServerCom";
	
	private static final boolean LogResponses = false;
	
	//Cross activity response parameters
	private static final String STATUS = "status";
	private static final String FAILED = "failed";				//Used on post()
	private static final String MESSAGE = "message";
	private static final String DATA = "data";
	private static final String SUCCESS = "success";
	
	//Server API
	protected static final String SERVER_ADDRESS = "http://ads-api.example/api/v3/";
	private static final String USER_STARTUP = "startup";		//Performed every application start
	private static final String AD_GET = "getAd";				//Get a LorraVio Ad
	private static final String AD_VIEWED = "adViewed";			//Send every LorraVio ad view
	private static final String AD_CLICK = "adClicked";			//Send on every LorraVio ad click
	private static final String VID_CLICK = "videoClicked";			//Send on every LorraVio video click
	private static final String TRACK_INSTALL = "trackInstall";	//Send on a LorraVio ad install
	protected static final String AD_SHOWAD = "showAd";
	private static final String USER_SESSION = "session";		//Send when a user session is terminated
	private static final String SET_TOKEN = "setToken";
	protected static final String REDIRECT_URL = "redirectURL2";
	protected static final String PUSH_VIEW = "pushViewed";
	protected static final String SET_EXTRA = "setExtra";
	
	/**
	 * Default preferences of the context given to setContext. Most requests read the stored
	 * session_id from here and fall back to an empty string.
	 */
	private static SharedPreferences prefs; 
	
	/**
	 * Created in the constructor with new Handler(), so it binds to that thread's Looper and all
	 * RespHandler callbacks run on that thread.
	 */
	private static Handler mHandler;
	private static HttpClient httpclient;
	/**
	 * Pending requests in arrival order; index 0 is the one in flight while Running is true.
	 */
	private static ArrayList<PostHandle> postQueue;
	/**
	 * True from the moment post starts an attempt until Success, Failure or Timeout clears it,
	 * including across retries. This keeps ProcessQueue from starting a second request.
	 */
	private static Boolean Running = false;
		
	private static Context mContext;

	/**
	 * One queued request: the prepared POST, its callback (which may be null) and the pairs its
	 * body was built from.
	 */
	static class PostHandle{
		HttpPost HttpPost;
		RespHandler Callback;
		List<NameValuePair> NameValuePairs;
		PostHandle(HttpPost httppost, RespHandler callback, List<NameValuePair> nameValuePairs){
			HttpPost = httppost;
			Callback = callback;
			NameValuePairs = nameValuePairs;
		}
	}
	
	/**
	 * Must be called before any request that reads prefs; the worker threads read the static field
	 * when they run.
	 */
	protected static void setContext(Context context){
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	/**
	* Callback interface you should use when you needs to get a response back when starting the services, posting data to server etc.
	*/
	protected static interface RespHandler{
		/**
		 * Called when the operation was a success
		 * @param res The servers full response string
		 * @param data The servers JSON data
		 */
		public void onSuccess(String res, JSONObject data);
		/**
		 * Called when the operation was a failure
		 * @param res The servers full response string
		 */
		public void onFailure(String res, String message);
		/**
		 * Called if the last connection attempt to the server resulted in a timeout/lost connection
		 */
		public void onTimeOut();
	}
	// Returns the api status, true if it's success
	protected static Boolean getSuccess(String response) {
		// Any reply that is not a JSON object, or lacks a boolean status, yields false and is
		// therefore routed to Failure.
		try {
			JSONObject responseJSON = new JSONObject(response);
			return responseJSON.getBoolean(STATUS);
		} catch(JSONException e){
			Log.e(TAG, "Error. If this happens on init(), then make sure that you have added the meta-data for LorraVioSDK with proper values.");
			return false;
		}
	}
	private static synchronized void QueuePost(PostHandle postRequest){
		// A null request is not added, but the queue is still checked so a waiting head can start.
		if(postRequest != null && postQueue != null){
			postQueue.add(postRequest);
		}
		ProcessQueue();
	}
	private static synchronized void ProcessQueue(){
		// Starts the head only when nothing is running and resets its retry count. post then
		// executes on the caller's thread and blocks it until a reply or an exception.
		if(postQueue.size() > 0 && !Running){
			Retries = 0;
			post(postQueue.get(0));
		}
	}
	private static synchronized void RemoveFirstPost(){
		if(postQueue.size() > 0){
			postQueue.remove(0);
		}
	}
	/**
	 * Clears Running and drops the head before posting the callback, so ProcessQueue can start the
	 * next request at once, still on the thread that received this reply.
	 */
	private static synchronized void Success(final RespHandler responseHandler, final String res){
		Running = false;
		RemoveFirstPost();
		
		mHandler.post(new Runnable() {
			public void run() {
				if(responseHandler != null){
					try {
						JSONObject responseJSON = new JSONObject(res);
						
						// onSuccess receives the reply's "data" object, or null when that object
						// is missing or the reply cannot be parsed.
						responseHandler.onSuccess(res, responseJSON.getJSONObject(DATA));
					} catch (JSONException e) {
						responseHandler.onSuccess(res, null);
					}
				}
			}
		});
		
		ProcessQueue();
	}
	/**
	 * Same sequence as Success; onFailure gets the reply's "message" string, or an empty string
	 * when it is absent.
	 */
	private static synchronized void Failure(final RespHandler responseHandler, final String res){
		Running = false;
		RemoveFirstPost();
		mHandler.post(new Runnable() {
			public void run() {
				if(responseHandler != null){
					try {
						JSONObject responseJSON = new JSONObject(res);
						responseHandler.onFailure(res, responseJSON.getString(MESSAGE));
					} catch (JSONException e) {
						responseHandler.onFailure(res, "");
					}
				}
			}
		});
		
		ProcessQueue();
	}
	/**
	 * Reached after three failed attempts; no reply exists, so only onTimeOut is called.
	 */
	private static synchronized void Timeout(final RespHandler responseHandler){
		Running = false;
		RemoveFirstPost();
		mHandler.post(new Runnable() {
			public void run() {
				if(responseHandler != null){
					responseHandler.onTimeOut();
				}
			}
		});
		
		ProcessQueue();
	}
	/**
	 * Queues the request on the shared client. If the pairs cannot be encoded, nothing is queued
	 * and the callback is never called.
	 */
	private static void RequestPost(String uri, List<NameValuePair> nameValuePairs, RespHandler responseHandler) {
		try {
			HttpPost httppost = new HttpPost(uri);
			if(nameValuePairs != null){
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
			QueuePost(new PostHandle(httppost, responseHandler, nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends outside the queue on a client of its own, with the same 10-second connect and read
	 * timeouts. The reply is ignored and errors are only printed. The connection manager is shut
	 * down even if execute throws.
	 */
	private static void RequestAsyncPost(String uri, List<NameValuePair> nameValuePairs) {
		try {
			HttpPost httppost = new HttpPost(uri);
			if(nameValuePairs != null){
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}
	        
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			try {
				client.execute(httppost);
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The request being attempted; the retry thread reads it so it resends the same handle.
	 */
	private static PostHandle lastPost;
	/**
	 * Failed attempts for the current head; reset by ProcessQueue and on timeout.
	 */
	static int Retries = 0;
	private static String post(final PostHandle postHandle){
        String res = null;
        final HttpPost httpPost = postHandle.HttpPost;
        final RespHandler responseHandler = postHandle.Callback;
        
        lastPost = postHandle;
        
        // Allows three attempts. The first runs with Retries at 0, and each exception raises the
        // count and resends on a new thread. After failures at 0, 1 and 2, the call with 3 lands
        // in the else branch and reports a timeout.
        if(Retries < 3){
        	Running = true;
	        try {
	        	// The handler reads the whole body and dispatches Success or Failure from inside
	        	// execute. The next queued request may therefore start before this call returns.
	        	res = httpclient.execute(httpPost, new ResponseHandler<String>(){
	        		@Override
					public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        			String res = EntityUtils.toString(response.getEntity());
	        			
	        			if(getSuccess(res)){
	        				Success(responseHandler, res);
	        			}else{
	        				Failure(responseHandler, res);
	        			}
	        			
	        			return res;
	        		}
	            });
	        } catch (final Exception e) {
	        	// Retry the last request on a new thread
	        	Retries++;
	        	// Running stays true here, so the queue waits for the resend instead of starting
	        	// another request. ProcessQueue discards the FAILED return value.
	        	new Thread(new Runnable() {
        			public void run() {
        				post(lastPost);
        			}
        		}).start();
	        	
	        	return FAILED;
	        }
        }else{
        	Retries = 0;
        	Timeout(responseHandler);
        	return null;
        }
        return res;
    }
	
	/**
	 * Needs setContext first. Without a context it logs and sends nothing, and the callback is
	 * never called. device_token is sent only for a non-empty registration id. Carrier, connection
	 * type and language are read from the device at call time.
	 */
	protected static void startup(final String user_android_id, final String gcm_regid, final String app_version, final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				if(mContext == null){				
					Log.e(TAG, "Context passed to getInstance is null. Use getApplicationContext().");
					return;
				}
				
				String carrier;
				String connectionType;
				String language;
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("device_type", Utils.getDeviceName()));
				nameValuePairs.add(new BasicNameValuePair("api_key", LorraVio.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("uid", user_android_id));
				if(mContext != null){
					nameValuePairs.add(new BasicNameValuePair("package_name", mContext.getPackageName()));
				}
				if(gcm_regid != null && gcm_regid.length() > 0){
					nameValuePairs.add(new BasicNameValuePair("device_token", gcm_regid));
				}
				
				nameValuePairs.add(new BasicNameValuePair("os_version", Utils.getOSVersion()));
				carrier = Utils.getCarrier(mContext);
				nameValuePairs.add(new BasicNameValuePair("carrier", carrier));
				connectionType = Utils.getConnectivityType(mContext);
				nameValuePairs.add(new BasicNameValuePair("connection_type", connectionType));
				nameValuePairs.add(new BasicNameValuePair("app_version", app_version));
				nameValuePairs.add(new BasicNameValuePair("sdk_version", LorraVio.SDK_VERSION));
				language = Locale.getDefault().getLanguage();
				nameValuePairs.add(new BasicNameValuePair("device_language", language));
				
				RequestPost(SERVER_ADDRESS+USER_STARTUP, nameValuePairs, responseHandler);
			}
		}).start();
    }
	
	/**
	 * Sends the registration id together with the stored session_id.
	 */
	protected static void setDeviceToken(final String gcm_regid, final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("device_token", gcm_regid));
				
				RequestPost(SERVER_ADDRESS+SET_TOKEN, nameValuePairs, responseHandler);
			}
		}).start();
	}
	
	/**
	 * load is sent as "1" when only_load is true and "0" otherwise.
	 */
	protected static void getAd(final String type, final boolean only_load, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("type", type));
				nameValuePairs.add(new BasicNameValuePair("load", only_load ? "1" : "0"));
				
				RequestPost(SERVER_ADDRESS+AD_GET, nameValuePairs, responseHandler);
			}
		}).start();
	}
	
	/**
	 * Same request as the other getAd, plus an aspect_ratio field.
	 */
	protected static void getAd(final String type, final String aspect_ratio, final boolean only_load, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("aspect_ratio", aspect_ratio));
				nameValuePairs.add(new BasicNameValuePair("type", type));
				nameValuePairs.add(new BasicNameValuePair("load", only_load ? "1" : "0"));
				
				RequestPost(SERVER_ADDRESS+AD_GET, nameValuePairs, responseHandler);
			}
		}).start();
	}
	
	/**
	 * Requests one interstitial by id, always with load "0"; the int id is sent as its decimal
	 * string.
	 */
	protected static void getInterstitialAdFromID(final int ad_id, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("type", "interstitial"));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				nameValuePairs.add(new BasicNameValuePair("load", "0"));
				
				RequestPost(SERVER_ADDRESS+AD_GET, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Reports a view of ad_id against the stored session, with the id sent as decimal text.
	 */
	protected static void adViewed(final int ad_id, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				
				RequestPost(SERVER_ADDRESS+AD_VIEWED, nameValuePairs, responseHandler);
			}
		}).start();
	}
    /**
     * The url sent is the value stored under "url" in preferences when present; the argument is
     * used only as the fallback.
     */
    protected static void adClicked(final int ad_id, final String url, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("url", prefs.getString("url", url)));
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				
				RequestPost(SERVER_ADDRESS+AD_CLICK, nameValuePairs, responseHandler);
			}
		}).start();
	}
    /**
     * dob and gender are sent as given, without checks.
     */
    protected static void setUserExtra(final String gender, final String dob, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("dob", dob));
				nameValuePairs.add(new BasicNameValuePair("gender", gender));
				
				RequestPost(SERVER_ADDRESS+SET_EXTRA, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Same endpoint as the url variant, but with no url field.
	 */
	protected static void adClicked(final int ad_id, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				
				RequestPost(SERVER_ADDRESS+AD_CLICK, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Posts to the video-click endpoint, not the one adClicked uses.
	 */
	protected static void videoClicked(final int ad_id, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				
				RequestPost(SERVER_ADDRESS+VID_CLICK, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Posts session_id and ad_id to the log_errors endpoint through the normal queue.
	 */
	protected static void fakeLog(final int ad_id, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+""));
				
				RequestPost(SERVER_ADDRESS+"log_errors", nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Sends the id under the name ad_id here, not id as the other ad calls do, together with
	 * market_link.
	 */
	protected static void notifyInstall(final int ad_id, final String market_link, final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				nameValuePairs.add(new BasicNameValuePair("ad_id", ad_id+""));
				nameValuePairs.add(new BasicNameValuePair("market_link", market_link));
				
				RequestPost(SERVER_ADDRESS+TRACK_INSTALL, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Reports the end of the session; the reply comes back through the usual queue callbacks.
	 */
	protected static void endSession(final RespHandler responseHandler){
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("session_id", prefs.getString("session_id", "")));
				
				RequestPost(SERVER_ADDRESS+USER_SESSION, nameValuePairs, responseHandler);
			}
		}).start();
	}
	/**
	 * Rejects null, empty and "0" ids before starting a thread. It sends with RequestAsyncPost, so
	 * it neither waits for the queue nor calls back. It is public because LorraVioReceiver calls
	 * it.
	 */
	public static void pushViewed(final String push_id){
		if(push_id == null || push_id.length() == 0 || push_id.equals("0")){
			Log.e(TAG, "Wrong push id");
			return;
		}
        new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("push_id", push_id));
				
				RequestAsyncPost(SERVER_ADDRESS+PUSH_VIEW, nameValuePairs);
			}
		}).start();
	}
	
	/**
	 * Every construction replaces the static handler, queue and client. The client uses connect
	 * and read timeouts of 10000 ms each.
	 */
	protected ServerCom() {
		mHandler = new Handler();
		postQueue = new ArrayList<PostHandle>();
		Running = false;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		httpclient = new DefaultHttpClient(httpParameters);
	}
}
