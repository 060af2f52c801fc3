/*
 * Serves as the process-wide entry point to the SDK. getInstance builds one instance around the
 * first Context. init must run before the other calls, because it creates the shared config, the
 * Handler and the preference editor, reads api_key, app_id and gcm_sender_id from the
 * lorravio.properties asset, and picks a banner size from the screen width. It then starts a
 * background thread that waits for a GCM registration ID and calls ServerCom.startup, whose reply
 * sets the static UserID that the ad methods check. The mThread field acts as a busy flag shared
 * by init and showHTML5ImagePopup, and each background path clears it when it finishes.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.LorraVio.LorraVioSDK.gcm.PlayServices;
import com.LorraVio.LorraVioSDK.utils.Utils;
import com.LorraVio.LorraVioSDK.webapi.LorravioGetPList;
import com.LorraVio.LorraVioSDK.webapi.ServerCom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类是SDK的入口。开发者需要通过它的getInstance方法来获取单例。
 */
public class LorraVioSDK {

	/** SDK log的输出都是以“lorravio-sdk”作为Tag */
	public static final String TAG = "lorravio-sdk";

	/**
	 * Holds the Context given to the first getInstance call, which the singleton keeps for its
	 * whole life.
	 */
	private Context mContext;
	private static LorraVioSDK api;

	private LorravioConfig mConfig;

	private boolean mIsRegistered = false;
	private boolean mIsSessionOpened = false;

	/**
	 * Volatile so that a null written by a worker thread or server callback is seen by the busy
	 * checks in init and showHTML5ImagePopup on the caller's thread.
	 */
	private volatile Thread mThread;
	/**
	 * Created in init on the calling thread, so the listener callbacks posted through it run on
	 * that thread rather than on the worker.
	 */
	private Handler mHandler;

	/**
	 * Default shared preferences and their editor, assigned in init; both are null before init
	 * runs.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	// get properties
	public static String API_KEY = null;
	public static String APP_ID = null;
	public static String APP_VERSION = null;
	private static String GCM_SENDERID = null;
	/**
	 * -1 means no user ID yet; the startup reply's data.id replaces it, and the ad methods wait on
	 * or refuse while it is still -1.
	 */
	public static int UserID = -1;
	/**
	 * Both hold a "WIDTHxHEIGHT" string chosen by getSize, such as "767x206".
	 */
	public static String POPUP_SIZE = null;
	public static String BANNER_SIZE = null;
	public static final String PROPERTY_SMALLICON = "small_icon";

	public boolean nagScreenShowed = false;
	private static final String LORRAVIO_PREFS_FILE = "lorravio_prefs";
	private static final String PREF_KEY_REGISTERED = "is_registered";
	private static final String PREF_KEY_USERID = "user_id";

	/**
	 * Set at the end of init; endSession measures elapsed time from this value.
	 */
	private long sessionStartTime = 0;

	/**
	 * Builds a fresh PlayServices with the current GCM_SENDERID on every call, so each loop check
	 * in init queries it again.
	 */
	private String getGCMRegistrationID() {
		return (new PlayServices(mContext, GCM_SENDERID))
				.getRegistrationId();
	}

	/**
	 * 私有构造函数，请通过getInstance获取实例。
	 * 
	 * @param context
	 *            the context
	 */
	private LorraVioSDK(Context context) {
		mContext = context;

		new ServerCom();
	}

	/**
	 * Reads a single parameter from lorravio.properties
	 * 
	 * @param parameterKey
	 *            the parameter's key as in lorravio.properties
	 * @return The value of the parameter as in lorravio.properties
	 */
	private String readProperty(String parameterKey) {
		// Returns null when the asset cannot be opened or the key is absent; for an absent key,
		// pro.get yields null and toString throws, and that exception is caught and logged.
		String result = null;
		Properties pro = new Properties();
		try {
			InputStream specStream;
			specStream = mContext.getAssets().open("lorravio.properties");

			try {
				pro.load(specStream);
			} finally {
				// Closing in finally releases the asset stream even when load throws.
				specStream.close();
			}
			try {
				result = pro.get(parameterKey).toString();
			} catch (Exception ex) {
				Log.e(TAG,
						"init: Error reading from properties. Are you sure you have created lorravio.properties in your assets folder? Did you enter the required parameter "
								+ parameterKey + "?");
			}
		} catch (Exception ex) {
			Log.e(TAG,
					"init: Error reading from properties. Are you sure you have created lorravio.properties in your assets folder? Did you enter the required parameter "
							+ parameterKey + "?");
		}

		return result;
	}

	/**
	 * Get api_key, app_id, gcm_sender_id from property files.
	 */
	private void getProperties() {
		Properties pro = new Properties();
		InputStream specStream;
		try {
			specStream = mContext.getAssets().open("lorravio.properties");

			try {
				pro.load(specStream);
			} finally {
				specStream.close();
			}
			try {
				// Keys are read in this order and the first missing one stops the rest, so later
				// fields keep their previous values (null on a first run).
				API_KEY = pro.get("api_key").toString();
				APP_ID = pro.get("app_id").toString();
				GCM_SENDERID = pro.get("gcm_sender_id").toString();
			} catch (Exception ex) {
				Log.e(TAG,
						"init: Error reading from properties. Are you sure you have created lorravio.properties in your assets folder? Did you enter the required parameters api_key, app_id, and gcm_sender_id?");
			}
		} catch (IOException e1) {
			Log.e(TAG,
					"init: Error reading from properties. Are you sure you have created lorravio.properties in your assets folder? Did you enter the required parameters api_key, app_id, and gcm_sender_id?");
		}
	}

	/**
	 * Rounds width/height to one decimal times ten; for example, 1920x1080 gives 1.777, which
	 * becomes 18 and marks 9:16, while 1600x1000 gives 1.6, which becomes 16 and marks 10:16.
	 */
	private class screenSize {
		public int width = 0;
		public int height = 0;
		public boolean is9to16 = false;
		public boolean is10to16 = false;
		public boolean otherSize = true;

		public screenSize(int w, int h) {
			width = w;
			height = h;
			double ratio = (double) (w) / (double) (h);
			int intRatio = (int) Math.round(ratio * 10.0);

			if (intRatio == 18)
				is9to16 = true;
			else if (intRatio == 16)
				is10to16 = true;
		}
	}

	private class bannerSize {
		public int width = 0;
		public int height = 0;

		public bannerSize(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * Get Banner size and popup size according to different size of screen
	 */
	private void getSize() {
		ArrayList<bannerSize> allBannerSizes = new ArrayList<bannerSize>();
		ArrayList<Integer> allBannerWidths = new ArrayList<Integer>();

		// get device screen resolution
		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int dWidth = metrics.widthPixels;
		int dHeight = metrics.heightPixels;

		// The loop below takes the first width that fits, so this list must stay in ascending
		// width order.
		allBannerSizes.add(new bannerSize(315, 112)); // ratio (2.81)
		allBannerSizes.add(new bannerSize(477, 170)); // ratio (2.81)
		allBannerSizes.add(new bannerSize(639, 227)); // ratio (2.81)
		allBannerSizes.add(new bannerSize(767, 206)); // ratio (3.72)
		allBannerSizes.add(new bannerSize(900, 320)); // ratio (2.81)
		allBannerSizes.add(new bannerSize(1120, 300));
		allBannerSizes.add(new bannerSize(1534, 411)); // ratio (3.73)

		// pick the first banner at least as wide as the screen
		for (bannerSize size : allBannerSizes) {
			allBannerWidths.add(size.width);
			// For example, on a 720-pixel-wide screen, 315, 477 and 639 are too narrow and 767 is
			// chosen, giving "767x206".
			if (size.width >= dWidth) {
				BANNER_SIZE = size.width + "x" + size.height;
				break;
			}
		}
		// When no banner is wide enough, as on a 1600-pixel screen, the widest entry gives
		// "1534x411".
		if (BANNER_SIZE == null) {
			BANNER_SIZE = String.valueOf(allBannerSizes.get(allBannerSizes.size() - 1).width)
					+ "x"
					+ String.valueOf(allBannerSizes.get(allBannerSizes.size() - 1).height);
		}

		// The popup reuses the banner size chosen above.
		POPUP_SIZE = BANNER_SIZE;
	}

	/**
	 * 使用单例模式返回对象实例。
	 * 
	 * @param context
	 *            the context
	 * @return LorraVioSDK实例
	 */
	public static LorraVioSDK getInstance(Context context) {
		// Only the first call creates the instance, and a Context passed in a later call is
		// ignored.
		if (api == null) {
			api = new LorraVioSDK(context);
		}
		return api;
	}

	/**
	 * 回调接口，在init方法结束后被调用。
	 */
	public static interface initFinishListener {
		/** 成功回调函数，在初始化成功结束后被调用。 */
		public void onSuccess();

		/** 失败回调函数，在初始化失败后被调用。 */
		public void onFail();
	}

	/**
	 * 初始化SDK，在RedTroops服务器注册并启动session监测。
	 * 
	 * @param initFinishedListener
	 *            在init完成后被调用的回调函数。内部实现应处理成功和失败两种情况。
	 */
	public void init(final initFinishListener initFinishedListener) {
		try {
			mConfig = LorravioConfig.getInstance(mContext);
			// Handler() binds to the calling thread's Looper; on a thread without one, the
			// constructor throws and the outer catch logs the failure.
			mHandler = new Handler();

			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefsEditor = prefs.edit();

			// Properties must be loaded before the sender-ID check below and before any server
			// call that needs the keys.
			getProperties();// get properties in lorravio.properties
			getSize();
			// With no sender ID, only the token-request thread is skipped; the registration thread
			// below still starts and will give up after its retries.
			if (GCM_SENDERID == null || GCM_SENDERID.length() == 0) {
				Log.e(TAG, "init: " + "gcm_sender_id is invalid");
			} else {

				// Runs the token request on its own thread so the caller is not blocked while it
				// completes.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						PlayServices PS = new PlayServices(mContext,
								GCM_SENDERID);
						PS.getGCMRegistrationID();
					}
				});
				t.start();
			}

			APP_VERSION = String.valueOf(Utils.getAppVersion(mContext));

			// should not register again if thread is running
			if (mThread != null) {
				// An earlier init or a pending popup fetch is still running, so this call returns
				// without ever calling the listener.
				return;
			}

			Runnable confirmRegistration = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "init: Registering in LorraVio servers");

					// Wait for the registration to get from Google Play
					int retries = 0;
					// Checks up to four times with three 2-second sleeps between them: when
					// retries reaches 3 and the ID is still empty, it logs, clears mThread and
					// returns, which is about 6 seconds in all.
					while (getGCMRegistrationID() == null || getGCMRegistrationID().length() == 0) {
						if (retries > 2) {
							Log.e(TAG, "init: GCM device token was not assigned");
							mThread = null;
							return;
						}
						try {
							Thread.sleep(2000);
							retries += 1;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Sends the device ID, the registration token and the app version, and handles
					// the reply in the handler below.
					ServerCom.startup(Utils.getDeviceID(mContext),
							getGCMRegistrationID(),
							String.valueOf(Utils.getAppVersion(mContext)),
							new ServerCom.RespHandler() {

								@Override
								public void onTimeOut() {
									Log.e(TAG, "init: Timeout");
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// The listener is invoked through mHandler so it runs
											// on the thread that called init.
											initFinishedListener.onFail();
										}
									});
								}

								@Override
								public void onSuccess(String response) {
									Log.i(TAG, "init: Success");
									mIsRegistered = true;

									try {
										JSONObject ob = new JSONObject(response);
										JSONObject data = ob
												.getJSONObject("data");
										// The reply must contain data.id; a missing field or bad
										// JSON throws, and the catch below routes to onFailure.
										UserID = data.getInt("id");

									} catch (JSONException e) {
										e.printStackTrace();
										onFailure(response);
										return;
									}

									// save userId
									if (UserID != -1) {
										prefsEditor.putBoolean(
												PREF_KEY_REGISTERED, true);
									}
									prefsEditor.putInt(PREF_KEY_USERID, UserID);
									// commit writes the preferences synchronously on this
									// callback's thread.
									prefsEditor.commit();

									// Clearing the busy flag before posting the callback lets the
									// listener start another operation right away.
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											initFinishedListener.onSuccess();
										}
									});
								}

								@Override
								public void onFailure(String msg) {
									Log.e(TAG, "init: Failed");
									mIsRegistered = false;
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											initFinishedListener.onFail();
										}
									});
								}
							});
				}
			};

			mThread = new Thread(confirmRegistration);
			mThread.start();

			// The session clock starts when the registration thread starts, not when registration
			// succeeds.
			sessionStartTime = System.currentTimeMillis();
		} catch (Exception ex) {
			Log.e(TAG, "init: Failed");
			ex.printStackTrace();
		}
	}

	/**
	 * 结束当前session监测，并把session时长发送到服务器。
	 * 
	 * @see LorraVioSDK#init(initFinishListener)
	 */
	public void endSession() {
		try {
			long sessionEndTime = System.currentTimeMillis();
			// Integer division truncates, so 125,400 ms is reported as 125 seconds.
			long sessionDurationMS = sessionEndTime - sessionStartTime;
			long sessionDurationS = sessionDurationMS / 1000;
			ServerCom.endSession(sessionDurationS,
					new ServerCom.RespHandler() {

						@Override
						public void onTimeOut() {
							Log.e(TAG, "endSession: Timed out");
						}

						@Override
						public void onSuccess(String response) {
							Log.i(TAG, "endSession: Session ended");
						}

						@Override
						public void onFailure(String msg) {
							Log.e(TAG, "endSession: Failed");
						}
					});
		} catch (Exception ex) {
			Log.e(TAG,
					"endSession: Failed. Was init() called before calling endSession() again?");
			ex.printStackTrace();
		}
	}

	// fetches the page ad and shows it
	private Runnable mShowDefaultNagScreenHandler = new Runnable() {

		@Override
		public void run() {
			// Get user ID
			int retries = 0;
			// Waits for init's reply to set UserID, checking up to four times with three 1-second
			// sleeps, and clears mThread if it gives up.
			while (UserID == -1) {
				if (retries > 2) {
					Log.e(TAG,
							"showHTML5ImagePopup: No user id is assigned. Did you call init()?");
					mThread = null;
					return;
				}
				try {
					Thread.sleep(1000);
					retries += 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Fetches a page ad from the server; every outcome below clears mThread so another
			// popup can be requested.
			ServerCom.getPageAd(new ServerCom.RespHandler() {
				@Override
				public void onTimeOut() {
					mThread = null;
					Log.e(TAG,
							"showHTML5ImagePopup: Getting page ad timed out");
				}

				@Override
				public void onSuccess(String response) {

					NagInfo rec = new NagInfo();

					// Parse the page ad
					try {
						JSONObject ob = new JSONObject(response);

						JSONObject data = ob.getJSONObject("data");
						JSONObject banner = data.getJSONObject("banner");

						rec.id = LorravioGetPList.safeGetJsonString(banner,
								"id");
						rec.type = LorravioGetPList.safeGetJsonString(banner,
								"type");

						// Banner ads keep image_url and url, page ads keep content, and any other
						// type keeps only id and type.
						if ((rec.type.equals("banner"))) {
							rec.previewURL = LorravioGetPList
									.safeGetJsonString(banner, "image_url");
							rec.linkURL = LorravioGetPList.safeGetJsonString(
									banner, "url");
						} else if (rec.type.equals("page")) {
							rec.content = LorravioGetPList.safeGetJsonString(
									banner, "content");
						}

						Log.i(TAG, "showHTML5ImagePopup: Page ad (id="
								+ rec.id + ") fetched");
					} catch (Exception ex) {
						Log.e(TAG, "showHTML5ImagePopup: Improper page ad");
						ex.printStackTrace();
						// Any parsing error drops the record so that no activity is started for
						// it.
						rec = null;
					}

					if (rec != null) {
						// Stores the record on the shared config, where getDefaultNagConfiguration
						// returns it.
						mConfig.defaultNagInfo = rec;

						Intent intent = new Intent(mContext,
								LorraVioNagActivity.class);
						// The extra tells the activity to show the default nag record rather than
						// the push one.
						intent.putExtra(LorraVioNagActivity.PARM_KEY_IS_DEFAULT_NAG,
								true);
						mContext.startActivity(intent);
					}
					mThread = null;
				}

				@Override
				public void onFailure(String msg) {
					mThread = null;
					Log.e(TAG,
							"showHTML5ImagePopup: Error in getting page ad");
				}
			});
		}

	};

	/**
	 * API主要方法，用于展示应用内页面广告。
	 */
	public void showHTML5ImagePopup() {
		Log.d(TAG, "showHTML5ImagePopup");
		try {
			// Once nagScreenShowed is true, later calls do nothing.
			if (nagScreenShowed) {
				return;
			}

			// Only one background operation may run at a time; init and this method share mThread.
			if (mThread != null) {
				Log.e(TAG,
						"showHTML5ImagePopup: Thread is already running. Wait for the pending operation to end.");
				return;
			}

			mThread = new Thread(mShowDefaultNagScreenHandler);
			mThread.start();
		} catch (Exception e) {
			Log.e(TAG, "showHTML5ImagePopup: Failed");
			e.printStackTrace();
		}
	}

	/**
	 * API主要方法，用于展示广告列表。
	 */
	public void showBannerList() {
		Log.d(TAG, "showBannerList");
		try {
			// Only checks that a user ID exists; the list activity is started directly, without a
			// worker thread.
			if (UserID == -1) {
				Log.i(TAG,
						"showBannerList: User ID not acquired yet. Did you call init()?");
				return;
			}

			Intent intent = new Intent(mContext, LorraVioMoreAppActivity.class);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "showBannerList: Failed");
			e.printStackTrace();
		}
	}

	/**
	 * 用于设置notification icon。
	 */
	public void setPushNotificationIcon(String resource_name) {
		Log.d(TAG, "setPushNotificationIcon");
		try {
			// getIdentifier returns 0 when no drawable with that name exists in the app package.
			int resId = mContext.getResources().getIdentifier(resource_name,
					"drawable", mContext.getPackageName());
			if (resId != 0) {
				// Saved under small_icon in the same default preferences that init opened; before
				// init the editor is null, and the catch logs the error.
				prefsEditor.putInt(PROPERTY_SMALLICON, resId);
				prefsEditor.commit();
				Log.i(TAG,
						"setPushNotificationIcon: Push Notification icon was set successfully");
			} else {
				Log.e(TAG,
						"setPushNotificationIcon: Resource not found");
			}
		} catch (Exception ex) {
			Log.e(TAG,
					"setPushNotificationIcon: Error setting Push Notification icon");
		}
	}

	public NagInfo getDefaultNagConfiguration() {
		// mConfig is assigned in init, so calling this before init throws.
		return mConfig.defaultNagInfo;
	}

	public NagInfo getPushNagConfiguration() {
		return mConfig.pushNagInfo;
	}

}
