/*
 * Sends the SDK's form-encoded POST requests to one backend, one at a time, and returns each JSON
 * reply through a RespHandler. Every request method builds its parameter list on a new background
 * thread and passes it to RequestPost. RequestPost wraps the list in a PostHandle and appends it
 * to a shared static queue. ProcessQueue starts the head item only while no post is running, and
 * post executes it with up to three attempts. Success, Failure or Timeout then clears the running
 * flag, drops the head, posts the callback through the handler and starts the next item.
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

public class ServerCom {

	/**
	 * Key of the boolean in each JSON reply; its value decides whether Success or Failure is
	 * called.
	 */
	private static final String SUCCESS = "success";

	private static final String REASON = "reason";

	/**
	 * Base address; each request appends one of the endpoint names below to it.
	 */
	protected static final String SERVER_ADDRESS = "https://sdk-backend.example/api/";

	private static final String USER_STARTUP = "startup";

	private static final String USER_EVENT = "event";

	private static final String AD_GETLIST = "adGetList";

	private static final String AD_GET = "getAd";

	private static final String USER_SESSION = "session";

	/**
	 * All shared state is static but is set here, so an instance must be created before any
	 * request. The no-argument Handler binds to the looper of the constructing thread, and every
	 * RespHandler callback later runs on that thread.
	 */
	protected ServerCom() {

		mHandler = new Handler();
		postQueue = new ArrayList<PostHandle>();
		Running = false;
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds: 10 seconds to connect and 10 seconds of socket
		// inactivity while waiting for data.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient = new DefaultHttpClient(httpParameters);
	}

	private static final String STATUS = "status";
	private static SharedPreferences prefs;
	private static Context mContext;
	private static Handler mHandler;
	private static final String TAG = "lorravio-sdk: ServerCom";
	private static final String FAILED = "failed";
	private static final boolean LogResponses = false;

	private static HttpClient httpclient;
	/**
	 * The post most recently handed to post; the retry thread resends this one.
	 */
	private static PostHandle lastPost;

	private static ArrayList<PostHandle> postQueue;
	/**
	 * True from the moment post starts an attempt until Success, Failure or Timeout clears it. It
	 * stays true across retries, so queued items wait.
	 */
	private static Boolean Running = false;

	/**
	 * Stores the context and loads the default shared preferences from it.
	 * 
	 * @param context
	 *            the context
	 */
	protected static void setContext(Context context) {
		mContext = context;

		// Must be called before getPageAdFromID, which reads its parameters from these
		// preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Finds a JSON key and returns its value.
	 * 
	 * @param response
	 *            the JSON response
	 * @param key
	 *            the key to look up
	 * @return the value as a string, or "failed" on a parse error
	 */
	protected static String getKey(String response, String key) {
		JSONObject responseJSON;
		try {
			responseJSON = new JSONObject(response);
			// A missing key also makes get throw JSONException, so both malformed JSON and an
			// absent key yield the string failed.
			return responseJSON.get(key).toString();
		} catch (JSONException e) {
			Log.e(TAG, "Error");
			return FAILED;
		}
	}

	/**
	 * Returns false when the reply isn't JSON, when it lacks a boolean success field, and when the
	 * server sends success false, so callers can't tell these cases apart.
	 */
	protected static Boolean getSuccess(String response) {
		JSONObject responseJSON;
		try {
			responseJSON = new JSONObject(response);
			return responseJSON.getBoolean(SUCCESS);
		} catch (JSONException e) {
			Log.e(TAG,
					"Error. If this happens on init(), then make sure that you have lorravio.properties file set in res/assets, and that all the values set there are right.");
			return false;
		}
	}

	/**
	 * A null request is not queued, but the queue is still checked so that pending items get
	 * started.
	 */
	private static synchronized void QueuePost(PostHandle postRequest) {
		if (postRequest != null && postQueue != null) {
			postQueue.add(postRequest);
		}

		ProcessQueue();
	}

	private static synchronized void ProcessQueue() {
		// Running is a shared static flag; the queue methods hold the class lock while they read
		// and write it, so two callers arriving together can't both see it as false.
		if (postQueue.size() > 0 && !Running) {
			// Each new head item starts with a fresh retry count.
			Retries = 0;
			post(postQueue.get(0));
		}
	}

	/**
	 * Only removes the head, which is the item post was working on.
	 */
	private static synchronized void RemoveFirstPost() {
		if (postQueue.size() > 0) {
			postQueue.remove(0);
		}
	}

	/**
	 * Runs on the thread that executed the request, from inside its response handler. The flag
	 * must be cleared and the head removed before ProcessQueue runs, otherwise the finished post
	 * would be sent again.
	 */
	private static synchronized void Success(final RespHandler responseHandler,
			final String res) {
		Running = false;
		RemoveFirstPost();

		// The callback is posted to the handler's thread rather than called here, so code in
		// onSuccess runs on the thread that created the instance.
		mHandler.post(new Runnable() {
			public void run() {
				if (responseHandler != null)
					responseHandler.onSuccess(res);
			}
		});

		// Check if there are more posts in the queue
		ProcessQueue();
	}

	/**
	 * Follows the same steps as Success but reports onFailure. It is reached when the server
	 * answered but the reply wasn't parseable or success wasn't true.
	 */
	private static synchronized void Failure(final RespHandler responseHandler,
			final String res) {
		Running = false;
		RemoveFirstPost();

		mHandler.post(new Runnable() {
			public void run() {
				if (responseHandler != null)
					responseHandler.onFailure(res);
			}
		});

		// Check if there are more posts in the queue
		ProcessQueue();
	}

	/**
	 * Reached after three failed attempts; reports onTimeOut and moves the queue on to the next
	 * item.
	 */
	private static synchronized void Timeout(final RespHandler responseHandler) {
		Running = false;
		RemoveFirstPost();

		mHandler.post(new Runnable() {
			public void run() {
				if (responseHandler != null)
					responseHandler.onTimeOut();
			}
		});

		// Check if there are more posts in the queue
		ProcessQueue();
	}

	/**
	 * Called from the request builders' worker threads. If form encoding fails, nothing is queued
	 * and no callback fires.
	 */
	private static void RequestPost(String uri,
			List<NameValuePair> nameValuePairs, RespHandler responseHandler) {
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
	 * Retry counter shared by all posts; ProcessQueue and the timeout branch reset it to zero.
	 */
	static int Retries = 0;

	/**
	 * Returns the reply body, failed after an exception, or null once retries are used up. Callers
	 * in this file ignore this value and rely on the callbacks instead.
	 */
	private static String post(PostHandle postHandle) {
		HttpPost httpPost = postHandle.HttpPost;
		final RespHandler responseHandler = postHandle.Callback;

		lastPost = postHandle;

		// Send the HTTP Post!
		if (Retries < 3) {

			// Example: attempts run with Retries at 0, 1 and 2. After the third exception Retries
			// is 3, so the next call takes the else branch and times out.
			Running = true;
			String res = null;
			try {
				// Create a response handler
				res = httpclient.execute(httpPost,
						new ResponseHandler<String>() {
							public String handleResponse(
									final HttpResponse response)
									throws ClientProtocolException, IOException {
								final String res = EntityUtils
										.toString(response.getEntity());

								// The callback is chosen here, on the request thread, before
								// execute returns, so the next queued post starts nested inside
								// this handler.
								if (getSuccess(res)) {
									Success(responseHandler, res);
								} else {
									Failure(responseHandler, res);
								}

								return res;
							}

						});
			} catch (Exception e) {
				// Any exception, including a connect or read timeout, counts as one failed
				// attempt. The resend runs on a new thread with lastPost, still the head item
				// since nothing removed it, and Running stays true meanwhile.
				Retries++;
				new Thread(new Runnable() {
					public void run() {
						post(lastPost);
					}
				}).start();
				return FAILED;
			}
			return res;
		} else {
			Retries = 0;
			Timeout(responseHandler);
			return null;
		}
	}

	protected interface RespHandler {
		void onSuccess(String res);

		void onFailure(String res);

		void onTimeOut();
	}

	/**
	 * Pairs a prepared request with the callback to notify; the queue holds these in arrival
	 * order.
	 */
	static class PostHandle {
		HttpPost HttpPost;
		RespHandler Callback;
		List<NameValuePair> NameValuePairs;

		PostHandle(HttpPost httppost, RespHandler callback,
				List<NameValuePair> list) {
			HttpPost = httppost;
			Callback = callback;
			NameValuePairs = list;
		}
	}

	/**
	 * Sends the app credentials, the given ids and versions, and device details to the startup
	 * endpoint.
	 */
	protected static void startup(final String user_android_id,
			final String gcm_regid, final String app_version,
			final RespHandler responseHandler) {
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("device_type",
						"android"));
				nameValuePairs.add(new BasicNameValuePair("app_id",
						LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key",
						LorraVioSDK.API_KEY));
				nameValuePairs
						.add(new BasicNameValuePair("uid", user_android_id));
				nameValuePairs.add(new BasicNameValuePair("device_token",
						gcm_regid));

				// The ip pair is left out when the local address lookup throws, so the request
				// still goes out without it.
				try {
					nameValuePairs.add(new BasicNameValuePair("ip", Utils
							.getLocalAddress().getHostAddress()));
				} catch (Exception e) {
				}

				nameValuePairs.add(new BasicNameValuePair("os_version", Utils
						.getOSVersion()));
				nameValuePairs.add(new BasicNameValuePair("app_version",
						app_version));
				nameValuePairs.add(new BasicNameValuePair("device_language",
						Locale.getDefault().getLanguage()));

				RequestPost(SERVER_ADDRESS + USER_STARTUP, nameValuePairs,
						responseHandler);
			}
		}).start();
	}

	/**
	 * Requests the ad list with the banner size; getPageAd uses the popup size against the getAd
	 * endpoint instead.
	 */
	protected static void getList(final RespHandler responseHandler) {
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("user_id", LorraVioSDK.UserID + ""));
				nameValuePairs.add(new BasicNameValuePair("device_type",
						"android"));
				nameValuePairs.add(new BasicNameValuePair("api_key",
						LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version",
						LorraVioSDK.APP_VERSION));
				nameValuePairs.add(new BasicNameValuePair("device_language",
						Locale.getDefault().getLanguage()));
				nameValuePairs
						.add(new BasicNameValuePair("size", LorraVioSDK.BANNER_SIZE));
				RequestPost(SERVER_ADDRESS + AD_GETLIST, nameValuePairs,
						responseHandler);
			}
		}).start();
	}

	protected static void getPageAd(final RespHandler responseHandler) {
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("user_id", LorraVioSDK.UserID + ""));
				nameValuePairs.add(new BasicNameValuePair("device_type",
						"android"));
				nameValuePairs.add(new BasicNameValuePair("app_id",
						LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key",
						LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version",
						LorraVioSDK.APP_VERSION));
				nameValuePairs.add(new BasicNameValuePair("device_language",
						Locale.getDefault().getLanguage()));
				nameValuePairs
						.add(new BasicNameValuePair("size", LorraVioSDK.POPUP_SIZE));

				RequestPost(SERVER_ADDRESS + AD_GET, nameValuePairs,
						responseHandler);
			}
		}).start();
	}

	/**
	 * Uses the same endpoint as getPageAd plus an id parameter; ad_id 42 is sent as the text 42.
	 */
	protected static void getPageAdFromID(final int ad_id,
			final RespHandler responseHandler) {
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Parameters are read from shared preferences rather than LorraVioSDK fields, so
				// setContext must have been called first. Missing values are sent as -1 or as
				// empty strings.
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs
						.getInt("user_id", -1)
						+ ""));
				nameValuePairs.add(new BasicNameValuePair("device_type",
						"android"));
				nameValuePairs.add(new BasicNameValuePair("app_id", prefs
						.getString("app_id", "")
						+ ""));
				nameValuePairs.add(new BasicNameValuePair("api_key", prefs
						.getString("api_key", "")));
				nameValuePairs.add(new BasicNameValuePair("app_version", prefs
						.getString("app_version", "")));
				nameValuePairs.add(new BasicNameValuePair("device_language",
						Locale.getDefault().getLanguage()));
				nameValuePairs.add(new BasicNameValuePair("size", prefs
						.getString("size", "")));
				nameValuePairs.add(new BasicNameValuePair("id", ad_id + ""));

				RequestPost(SERVER_ADDRESS + AD_GET, nameValuePairs,
						responseHandler);
			}
		}).start();
	}

	/**
	 * Reports a session's duration as decimal text along with the user and app fields, for example
	 * 1500 is sent as 1500.
	 */
	protected static void endSession(final long duration,
			final RespHandler responseHandler) {
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("user_id", LorraVioSDK.UserID + ""));
				nameValuePairs.add(new BasicNameValuePair("duration", duration
						+ ""));
				nameValuePairs.add(new BasicNameValuePair("app_id",
						LorraVioSDK.APP_ID));
				nameValuePairs.add(new BasicNameValuePair("api_key",
						LorraVioSDK.API_KEY));
				nameValuePairs.add(new BasicNameValuePair("app_version",
						LorraVioSDK.APP_VERSION));
				RequestPost(SERVER_ADDRESS + USER_SESSION, nameValuePairs,
						responseHandler);
			}
		}).start();
	}

}
