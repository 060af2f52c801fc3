/*
 * Sends form-encoded POST requests to the SDK server one at a time and reports each outcome
 * through a RespHandler. Each public request method builds its parameters on a new thread and
 * calls RequestPost, which appends a PostHandle to a static queue. ProcessQueue starts the head
 * request only while no request is Running. A finished request is removed, its callback is posted
 * to mHandler, and the next queued request starts. The constructor must run before any request,
 * because it creates the handler, queue and HTTP client, and setContext must come before
 * getPageAdFromID, which reads SharedPreferences.
 */
package com.LorraVio.LorraVioSDK.webapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.LorraVio.LorraVioSDK.LorraVioSDK;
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

public class ServerCom {

	private static final String TAG = "lorravio-sdk: ServerCom";

	public static final String FAILED = "failed";
	public static final String STATUS = "status";
	public static final String SUCCESS = "success";
	public static final String REASON = "reason";
	private static final String SERVER_ADDRESS = "http://api.sdk-server.example:8902/";
	
	private static final String USER_STARTUP = "user/startup";
	private static final String USER_EVENT = "user/event";
	private static final String AD_GETLIST = "ad/getlist";
	private static final String AD_GET = "ad/get";
	private static final String USER_SESSION = "user/session";

	private static Handler mHandler; 
	
	private static HttpClient httpclient;

	private static PostHandle lastPost;
	private static ArrayList<PostHandle> postQueue;
	private static Boolean Running = false;

	private static Context mContext;
	private static SharedPreferences prefs;
	
	public static void setContext(Context context) {
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Parses the whole response and returns the named value as text, numbers included; returns
	 * FAILED when the body is not JSON or the key is absent.
	 */
	public static String getKey(String response, String name) {
		try {
			JSONObject responseJSON = new JSONObject(response);
			return responseJSON.get(name).toString();
		} catch (JSONException e) {
			Log.e(TAG, "Error");
			return FAILED;
		}
	}

	public static Boolean getSuccess(String response) {
		try {
			JSONObject responseJSON = new JSONObject(response);
			// A body that is not JSON or has no boolean "success" counts as false, which routes
			// the request to onFailure.
			return responseJSON.getBoolean(SUCCESS);
		} catch (JSONException e) {
			Log.e(TAG, "Error. If this happens on init(), then make sure that you have lorravio.properties file set inres/assets, and that all the values set there are right.");
			return false;
		}		
	}

	/**
	 * Callbacks run on the looper of the thread that constructed ServerCom. onSuccess and
	 * onFailure receive the raw body, and onTimeOut follows three failed attempts.
	 */
	public interface RespHandler {
		public void onSuccess(String response);
		public void onFailure(String result);
		public void onTimeOut();
	}
	
    public ServerCom() {
    	//handle post globaly
		mHandler = new Handler();
		postQueue = new ArrayList<PostHandle>();
		Running = false;
		
		// Create and initialize HTTP parameters
		HttpParams httpParameters = new BasicHttpParams();
		// Sets 10-second limits for connecting and for waiting on data; going past either one
		// throws inside post and counts as a retry.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		httpclient = new DefaultHttpClient(httpParameters);
    }
    
    /**
     * Synchronized on the class, like the other queue methods. Because ProcessQueue may execute
     * the request right here, the caller's thread performs the HTTP call while holding that lock.
     */
    private static synchronized void QueuePost(PostHandle postRequest){
    	postQueue.add(postRequest);
   		ProcessQueue();
    }
    
    private static synchronized void ProcessQueue(){
    	// Starts the head of the queue only when idle and resets Retries for it. The head stays in
    	// the queue until Success, Failure or Timeout removes it.
    	if(postQueue.size()>0 && !Running){
			Retries = 0;
			post(postQueue.get(0));
    	}
    }
    
    private static synchronized void RemoveFirstPost(){
    	if(postQueue.size()>0)
    		postQueue.remove(0);
    }
    
    /**
     * Clears Running and drops the finished head before calling ProcessQueue, so it sees an idle
     * state; the callback is queued on mHandler instead of running here.
     */
    private static synchronized void Success(final RespHandler responseHandler, final String res){
    	Running = false;
		RemoveFirstPost();
		mHandler.post(new Runnable(){
			public void run() {
				if (responseHandler != null)
					responseHandler.onSuccess(res);
	    	    }
			});
		ProcessQueue();

    }
    
    private static synchronized void Failure(final RespHandler responseHandler, final String res){
    	Running = false;
		RemoveFirstPost();
		mHandler.post(new Runnable(){
			public void run() {
				if (responseHandler != null)
					responseHandler.onFailure(res);
	    	    }
			});
		ProcessQueue();
    }

    private static synchronized void Timeout(final RespHandler responseHandler){
    	Running = false;
		RemoveFirstPost();
		mHandler.post(new Runnable(){
			public void run() {
				if (responseHandler != null)
					responseHandler.onTimeOut();
	    	    }
			});
		ProcessQueue();
    }

    private static void RequestPost(String uri, List<NameValuePair> nameValuePairs, RespHandler responseHandler) {
		try {
			HttpPost httppost = new HttpPost(uri);
			if (nameValuePairs != null)
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			QueuePost(new PostHandle(httppost, responseHandler, nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Counts failed attempts of the current head request; it is shared by all requests because
     * only one runs at a time.
     */
    static int Retries = 0;
    
    private static String post(PostHandle postHandle) {
		final HttpPost httpPost = postHandle.HttpPost;
		final RespHandler responseHandler = postHandle.Callback;
		// Remembered so that a retry thread can resend the same request.
		lastPost = postHandle;
		
		// Calls with Retries at 0, 1 and 2 send the request, and the fourth call, with Retries at
		// 3, reports a timeout instead, so a request is tried at most three times.
		if (Retries < 3) {
			Running = true;
			String res = null;
			try {
				res = httpclient.execute(httpPost,
						new ResponseHandler<String>() {

							@Override
							public String handleResponse(HttpResponse response)
									throws ClientProtocolException, IOException {
								String res = EntityUtils.toString(response
										.getEntity());
								// Success and Failure run inside the response handler, which
								// starts the next queued post before this execute call returns.
								if(getSuccess(res)){
									Success(responseHandler, res);
								} else {
									Failure(responseHandler, res);
								}
								return res;
							}
						});

				return res;

			} catch (Exception e) {
				// Running stays true during retries, which keeps ProcessQueue from starting
				// another request; the retry runs on a new thread with no delay.
				Retries++;
				// run the request again in different thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(lastPost);
					}
				}).start();

				return FAILED;
			}
		} else {
			Retries = 0;
			Timeout(responseHandler);
		}
		return null;
    }
    
    /**
     * One queued request: the prepared POST, its callback, and the form fields it was built from.
     */
    static class PostHandle {
    	HttpPost HttpPost;
    	RespHandler Callback;
    	List<NameValuePair> NameValuePairs;
    	
    	PostHandle(HttpPost httppost, RespHandler callback, List<NameValuePair> nameValuePairs){
    		HttpPost = httppost;
    		Callback = callback;
    		NameValuePairs = nameValuePairs;
    	}
    }

	public static void startup(final String user_android_id, final String gcm_regid, final String app_version, final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				nameValuePairs.add(new BasicNameValuePair("app_id", LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key", LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("uid", user_android_id));
				nameValuePairs.add(new BasicNameValuePair("device_token", gcm_regid)); 
				try{
					// The ip field is left out when no non-loopback address exists, because
					// getHostAddress on null throws and the exception is swallowed.
					nameValuePairs.add(new BasicNameValuePair("ip", Utils.getLocalAddress().getHostAddress()));
				}
				catch(Exception e) {}
				nameValuePairs.add(new BasicNameValuePair("os_version", Utils.getOSVersion()));
				nameValuePairs.add(new BasicNameValuePair("app_version", app_version));
				nameValuePairs.add(new BasicNameValuePair("device_language", Locale.getDefault().getLanguage())); 
				RequestPost(SERVER_ADDRESS + USER_STARTUP, nameValuePairs, responseHandler);
			}
		}).start();
	}

	public static void getList(final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Requests the banner list using BANNER_SIZE; getPageAd below sends the same
				// fields with POPUP_SIZE to ad/get.
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+LorraVioSDK.UserID ));
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				nameValuePairs.add(new BasicNameValuePair("app_id", LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key", LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version", LorraVioSDK.APP_VERSION));
				nameValuePairs.add(new BasicNameValuePair("device_language", Locale.getDefault().getLanguage())); 
				nameValuePairs.add(new BasicNameValuePair("size", LorraVioSDK.BANNER_SIZE)); 
				RequestPost(SERVER_ADDRESS + AD_GETLIST, nameValuePairs, responseHandler);
			}
		}).start();	
	}

	public static void getPageAd(final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+LorraVioSDK.UserID ));
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				nameValuePairs.add(new BasicNameValuePair("app_id", LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key", LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version", LorraVioSDK.APP_VERSION));
				nameValuePairs.add(new BasicNameValuePair("device_language", Locale.getDefault().getLanguage())); 
				nameValuePairs.add(new BasicNameValuePair("size", LorraVioSDK.POPUP_SIZE)); 
				RequestPost(SERVER_ADDRESS + AD_GET, nameValuePairs, responseHandler);
			}
		}).start();	
	}
	public static void getPageAdFromID(final int ad_id, final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Reads identity from the default SharedPreferences instead of LorraVioSDK fields,
				// using -1 or empty-string defaults for missing keys, and adds the ad id as "id".
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+prefs.getInt("user_id", -1) ));
				nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
				nameValuePairs.add(new BasicNameValuePair("app_id", prefs.getString("app_id", "")));
				nameValuePairs.add(new BasicNameValuePair("api_key", prefs.getString("api_key", "")));
				nameValuePairs.add(new BasicNameValuePair("app_version", prefs.getString("app_version", "")));
				nameValuePairs.add(new BasicNameValuePair("device_language", Locale.getDefault().getLanguage())); 
				nameValuePairs.add(new BasicNameValuePair("size", prefs.getString("size", ""))); 
				nameValuePairs.add(new BasicNameValuePair("id", ad_id+"")); 
				RequestPost(SERVER_ADDRESS + AD_GET, nameValuePairs, responseHandler);
			}
		}).start();	
	}

	public static void endSession(final long duration, final RespHandler responseHandler){
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", ""+LorraVioSDK.UserID ));
				// Sends duration as decimal text; unlike the ad requests, this one sends no
				// device_type or device_language field.
				nameValuePairs.add(new BasicNameValuePair("duration", ""+duration));
				nameValuePairs.add(new BasicNameValuePair("app_id", LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key", LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version", LorraVioSDK.APP_VERSION));
				RequestPost(SERVER_ADDRESS + USER_SESSION, nameValuePairs, responseHandler);
			}
		}).start();	
	}
}
