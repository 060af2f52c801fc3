/*
 * Wraps an ad and push server behind a single shared instance. It reads keys from the
 * lorravio.properties asset, picks a banner size from the display width, requests a GCM token on a
 * background thread and then registers the device through ServerCom, keeping the returned user id
 * in default SharedPreferences. After registration it can fetch a page ad or a banner list and
 * hand the parsed result to LorraVioConfig before starting LorraVioPopupActivity or
 * LorraVioMorePageActivity. mThread is the shared busy marker, so only one background operation
 * runs at a time. init must come first, because it creates mConfig, mHandler and prefsEditor,
 * which the other methods use.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.LorraVio.LorraVioSDK.gcm.PlayServices;
import com.LorraVio.LorraVioSDK.utils.Utils;
import com.LorraVio.LorraVioSDK.webapi.ServerCom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api to communicate with server
 */
public class LorraVioSDK {
	/**
	 * Keys in the app's default SharedPreferences, written once the server replies to
	 * registration.
	 */
	private static final String TAG = "lorravio-sdk";
	private static final String PREF_KEY_REGISTERED = "is_registered";
	private static final String PREF_KEY_USERID = "user_id";

	/**
	 * Preference key under which setPushNotificationIcon stores a drawable resource id.
	 */
	public static final String PROPERTY_SMALLICON = "small_icon";

	/**
	 * Process-wide settings filled by getProperties, getSize and init; getURL reads them directly
	 * when building the page-ad request.
	 */
	public static String API_KEY = null;
	public static String APP_ID = null;
	public static String APP_VERSION = null;
	public static String GCM_SENDERID = null;
	/**
	 * -1 means no server id yet; showMorePage refuses to run and the popup runnable waits while it
	 * stays -1.
	 */
	public static int UserID = -1;
	public static String POPUP_SIZE = null;
	public static String BANNER_SIZE = null;
	/**
	 * Each public action method returns at once while this is false; enable and disable only flip
	 * it.
	 */
	protected static Boolean isEnabled = true;

	/**
	 * Holds the single instance created by the first getInstance call.
	 */
	private static LorraVioSDK api;

	private LorraVioConfig mConfig;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Non-null while a registration, popup or more-page thread is pending; background callbacks
	 * reset it to null, and volatile makes that reset visible to the calling thread.
	 */
	private volatile Thread mThread;
	private boolean mIsRegistered = false;
	private boolean mIsSessionOpened = false;
	/**
	 * Stays 0 until init starts the registration thread; endSession measures the session length
	 * from it.
	 */
	private long sessionStartTime = 0;

	/**
	 * Both are null until init runs, so getSize, getProperties and setPushNotificationIcon depend
	 * on init having run.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Classifies a width/height ratio rounded to tenths: 1920x1080 gives 1.777, times 10 rounds to
	 * 18, so is9to16 is set; 1280x800 gives 1.6, which rounds to 16 and sets is10to16.
	 */
	private class screenSize {
		public int width = 0;
		public int height = 0;

		public boolean is9to16 = false;
		public boolean is10to16 = false;
		public boolean otherSize = true;

		public screenSize(int w, int h) {
			this.width = w;
			this.height = h;
			double ratio = (double) w / (double) h;
			int intRatio = (int) Math.round(ratio * 10);

			if (intRatio == 18) {
				this.is9to16 = true;
			} else if (intRatio == 16) {
				this.is10to16 = true;
			}
		}
	}

	/**
	 * One candidate banner size as a pixel width and height pair, used by getSize.
	 */
	private class bannerSize {
		public int width = 0;
		public int height = 0;

		public bannerSize(int w, int h) {
			this.width = w;
			this.height = h;
		}
	}

	/**
	 * While true, showHTML5ImagePopup returns at once, and a finished page load does not start the
	 * popup activity.
	 */
	boolean nagScreenShowed = false;

	/**
	 * Reachable only through getInstance, so the Context of the first call is the one every later
	 * call uses.
	 */
	private LorraVioSDK(Context context) {
		this.mContext = context;
		new ServerCom();
	}

	/**
	 * The context passed on later calls is ignored once the instance exists.
	 */
	public static LorraVioSDK getInstance(Context context) {
		if (api == null) {
			api = new LorraVioSDK(context);
		}
		return api;
	}

	/**
	 * Called from the client
	 * 
	 * @param initFinishedListener
	 */
	public void init(
			final initFinishListener initFinishedListener) {
		if (LorraVioSDK.isEnabled == false)
			return;

		try {
			mConfig = LorraVioConfig.getInstance(mContext);
			// A Handler created with no arguments binds to the calling thread's Looper, so init
			// must run on a thread that has one, and listener callbacks are posted back to it.
			mHandler = new Handler();

			prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
			prefsEditor = prefs.edit();

			// Properties come first because the GCM step below needs GCM_SENDERID, and both
			// helpers write through prefsEditor created just above.
			getProperties();
			getSize();
			
			// The token request runs on its own thread; the registration runnable below polls the
			// stored token instead of waiting for this thread.
			if ((GCM_SENDERID != null) && (GCM_SENDERID.length() != 0)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						PlayServices PS = new PlayServices(mContext, GCM_SENDERID);
						PS.getGCMRegistrationID();
					}
				}).start();	
			} else {
				Log.e(TAG, "init: gcm_sender_id is invalid");
			}
			
			
			APP_VERSION = String.valueOf(Utils.getAppVersion(this.mContext));
			prefsEditor.putString("app_version", APP_VERSION);
			prefsEditor.commit();

			// When another operation is pending, init stops here, after properties, size and
			// version have already been refreshed, and sessionStartTime keeps its old value.
			if (mThread != null)
				return;

			Runnable confirmRegistration = new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "init: Registering in LorraVio servers");

					// The check runs before every sleep: retries goes 0, 1, 2, 3 across three
					// 2-second waits, so the runnable gives up after about 6 seconds. An
					// interrupted sleep does not count as a retry, and giving up calls neither
					// listener method.
					int retries = 0;
					while (getGCMRegistrationID() == null
							|| (getGCMRegistrationID().length() == 0)) {
						if (retries > 2) {
							Log.e(TAG, "init: GCM device token was not assigned");
							mThread = null;
							return;
						}
						try {
							Thread.sleep(2000);

							retries++;
						} catch (InterruptedException e3) {
							e3.printStackTrace();
						}

					}

					// Registers the device id, GCM token and app version; the RespHandler below
					// clears mThread in every outcome.
					ServerCom.startup(
							Utils.getDeviceID(mContext),
							getGCMRegistrationID(),
							String.valueOf(Utils
									.getAppVersion(mContext)),
							new ServerCom.RespHandler() {
								@Override
								public void onTimeOut() {
									Log.e(TAG, "init: Timeout");
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener.onFail();
										}
									});
								}

								@Override
								public void onSuccess(final String response) {
									Log.i(TAG, "init: Success");
									// mIsRegistered is set before the response is parsed; a reply
									// without "data.id" is a failure, which clears it again.
									mIsRegistered = true;

									try {
										JSONObject root = new JSONObject(response);

										JSONObject data = root
												.getJSONObject("data");

										// A reply without "data" or an integer "id" throws here,
										// which routes to onFailure and then to the listener's
										// onFail.
										UserID = data.getInt("id");

									} catch (JSONException e) {
										e.printStackTrace();
										onFailure(response);
										return;
									}

									// If the server sends id -1, the registered flag is not
									// written, although the user id below is still stored.
									if (UserID != -1) {
										prefsEditor.putBoolean(
												PREF_KEY_REGISTERED, true);
									}
									prefsEditor.putInt(PREF_KEY_USERID,
											UserID);

									prefsEditor.commit();

									// Clearing mThread before notifying the listener lets a popup
									// or more-page request started from onSuccess proceed.
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener.onSuccess();
										}
									});
								}

								@Override
								public void onFailure(String response) {
									Log.e(TAG, "init: Failed");
									mIsRegistered = false;
									mThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener.onFail();
										}
									});
								}
							});
				}
			};

			mThread = new Thread(confirmRegistration);
			mThread.start();
			sessionStartTime = System.currentTimeMillis();
		} catch (Exception e) {
			Log.e(TAG, "init: Failed");
			e.printStackTrace();
		}
	}

	/**
	 * Called from the client
	 */
	public void endSession() {
		if (LorraVioSDK.isEnabled == false)
			return;

		try {
			long sessionEndTime = System.currentTimeMillis();
			long sessionDurationMS = (sessionEndTime - sessionStartTime);
			// Integer division truncates: 125,900 ms becomes 125 s.
			long sessionDurationS = sessionDurationMS / 1000;

			// mThread and sessionStartTime are left untouched here, so a second call reports the
			// time since the same start.
			ServerCom.endSession(sessionDurationS,
					new ServerCom.RespHandler() {
						@Override
						public void onTimeOut() {
							Log.e(TAG, "endSession: Timed out");
						}

						@Override
						public void onSuccess(final String response) {
							Log.i(TAG, "endSession: Session ended");
						}

						@Override
						public void onFailure(String response) {
							Log.e(TAG, "endSession: Failed");
						}
					});

		} catch (Exception e) {
			Log.e(TAG, "endSession: Failed. Was init() called before calling endSession() again?");
			e.printStackTrace();
		}
	}

	/**
	 * Called from the client
	 */
	public void showHTML5ImagePopup() {
		if (LorraVioSDK.isEnabled == false)
			return;

		Log.d(TAG, "showHTML5ImagePopup");
		try {
			if (nagScreenShowed)
				return;

			// Only one background operation may run at a time; a call made during registration is
			// dropped, not queued.
			if (mThread != null) {
				Log.e(TAG, "showHTML5ImagePopup: Thread is already running. Wait for the pending operation to end.");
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
	 * Called from the client
	 */
	public void showMorePage() {
		if (LorraVioSDK.isEnabled == false)
			return;

		Log.d(TAG, "showMorePage");
		try {
			// Unlike the popup, this path checks the user id once and does not wait for
			// registration to finish.
			if (UserID == -1) {
				Log.i(TAG, "showMorePage: User ID not acquired yet. Did you call init()?");
			} else if (mThread != null) {
				Log.e(TAG, "showMorePage: Thread is already running. Wait for the pending operation to end.");
			} else {
				mThread = new Thread(mShowBannerListHandler);
				mThread.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "showMorePage: Failed");
			e.printStackTrace();
		}
	}

	private Runnable mShowDefaultNagScreenHandler = new Runnable() {

		@Override
		public void run() {
			// Waits up to three 1-second sleeps for registration to assign UserID, then gives up
			// and frees mThread.
			int retries = 0;
			while (UserID == -1) {
				if (retries > 2) {
					Log.e(TAG, "showHTML5ImagePopup: No user id is assigned. Did you call init()?");
					mThread = null;
					return;
				}

				try {
					Thread.sleep(1000);
					retries++;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}

			ServerCom
					.getPageAd(new ServerCom.RespHandler() {

						@Override
						@SuppressLint("SetJavaScriptEnabled")
						public void onSuccess(final String response) {
							// If parsing fails, this stays empty and its id is not set, which
							// stops the launch below.
							NagInfo nagInfo = new NagInfo();

							try {
								JSONObject root = new JSONObject(response);
								JSONObject data = root.getJSONObject("data");

								JSONObject banner = data
										.getJSONObject("banner");

								// A missing "banner" key throws inside getJSONObject and lands in
								// the catch; an empty object only logs that no ad is available.
								if ((banner != null && banner.length() != 0)) {
									nagInfo.id = safeGetJsonString(banner,
											"id");
									nagInfo.type = safeGetJsonString(banner,
											"type");

									// A missing "type" yields "" from safeGetJsonString, so
									// neither branch runs and only id and type are filled.
									if (nagInfo.type.equals("banner")) {
										nagInfo.previewURL = safeGetJsonString(
												banner, "image_url");
										nagInfo.linkURL = safeGetJsonString(
												banner, "url");
									} else if (nagInfo.type.equals("page")) {
										nagInfo.content = safeGetJsonString(
												banner, "content");
									}

									Log.i(TAG,
											"showHTML5ImagePopup: Page ad (id="
													+ nagInfo.id
													+ ") fetched");
								} else {
									Log.i(TAG,
											"showHTML5ImagePopup: No page ad is available");
								}

							} catch (Exception e) {
								Log.e(TAG,
										"showHTML5ImagePopup: Improper page ad or no page ads are available");
							}

							// An activity starts only when the ad carries a non-empty id.
							if ((nagInfo.id != null) && (nagInfo.id.length() > 0)) {
								// The popup activity reads this NagInfo back through
								// getDefaultNagConfiguration.
								mConfig.defaultNagInfo = nagInfo;
								final Intent intent = new Intent(mContext,
										LorraVioPopupActivity.class);
								intent.putExtra(
										LorraVioPopupActivity.PARM_KEY_IS_DEFAULT_NAG,
										true);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

								// A fresh WebView is stored in the shared config on each launch. A
								// page ad loads the server-built URL into it first; a banner ad
								// starts the activity at once.
								LorraVioConfig.getInstance(mContext).wvPopUp = new WebView(mContext);

								if (nagInfo.type.equals("page")) {
									LorraVioConfig.getInstance(mContext).wvPopUp.setWebViewClient(new WebViewClient());
									LorraVioConfig.getInstance(mContext).wvPopUp.setWebChromeClient(new WebChromeClient() {
										// Returning true marks console messages as handled, which
										// keeps the WebView from logging them.
										public boolean onConsoleMessage(ConsoleMessage cm) {
											return true;
										}

										@Override
										public void onProgressChanged(WebView view, int newProgress) {
											super.onProgressChanged(view, newProgress);
											// The popup starts only after the page reports full
											// progress, and not when nagScreenShowed is already
											// true.
											if (newProgress==100 && nagScreenShowed == false) {
												mContext.startActivity(intent);
											}
										}
									});
									LorraVioConfig.getInstance(mContext).wvPopUp.getSettings().setJavaScriptEnabled(true);
									LorraVioConfig.getInstance(mContext).wvPopUp.setFocusableInTouchMode(true);
									LorraVioConfig.getInstance(mContext).wvPopUp.getSettings().setPluginsEnabled(true);
									
									LorraVioConfig.getInstance(mContext).wvPopUp.loadUrl(getURL(nagInfo.id));
								} else {
									mContext.startActivity(intent);
								}

							}

							// For page ads mThread is freed before the WebView finishes loading,
							// so another operation may start while the popup is still pending.
							mThread = null;
						}

						@Override
						public void onTimeOut() {
							mThread = null;
							Log.e(TAG, "showHTML5ImagePopup: Getting page ad timed out");
						}

						@Override
						public void onFailure(String response) {
							mThread = null;
							Log.e(TAG, "showHTML5ImagePopup: Error in getting page ad");
						}

					});
		}
	};

	private Runnable mShowBannerListHandler = new Runnable() {

		@Override
		public void run() {

			// No user-id wait here, because showMorePage already refused to start this runnable
			// while UserID was -1.
			ServerCom
					.getList(new ServerCom.RespHandler() {
						@Override
						public void onTimeOut() {
							Log.e(TAG, "showMorePage: Timed out fetching banners");
							mThread = null;
						}

						@Override
						public void onSuccess(final String response) {
							try {
								MoreAppInfo moreAppInfo = new MoreAppInfo();

								JSONObject root = new JSONObject(response);
								JSONObject data = root.getJSONObject("data");
								JSONArray appList = data
										.getJSONArray("banners");

								for (int i = 0; i < appList.length(); i++) {
									JSONObject appInfo = appList
											.getJSONObject(i);

									MoreAppItemInfo itemInfo = new MoreAppItemInfo();
									// Missing fields become -1 for the id and "" for the strings
									// instead of aborting the whole list.
									itemInfo.id = safeGetJsonInt(appInfo, "id");
									itemInfo.imageName = safeGetJsonString(appInfo,
											"image_url");
									itemInfo.link = safeGetJsonString(appInfo, "url");

									moreAppInfo.appList.add(itemInfo);
								}

								Log.i(TAG, "showMorePage: " + appList.length()
										+ " banners fetched");

								// An absent "bg_color" is stored as "".
								mConfig.bannerBGColor = safeGetJsonString(data,
										"bg_color");

								// moreAppInfo is always non-null here, so the more page opens
								// even when the "banners" list is empty.
								if (moreAppInfo != null) {
									mConfig.moreAppInfo = moreAppInfo;
									Intent intent = new Intent(mContext,
											LorraVioMorePageActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									mContext.startActivity(intent);
								}

								mThread = null;

							} catch (Exception e) {
								e.printStackTrace();
								Log.e(TAG,
										"showMorePage: Error fetching banners or no banners exist");
							}

							// mThread is cleared on both the normal and the exception path; the
							// exception path opens no page.
							mThread = null;
						}

						@Override
						public void onFailure(String response) {
							Log.e(TAG, "showMorePage: Error fetching banners or no banners exist");
							mThread = null;
						}
					});
		}
	};

	/**
	 * Concatenates the static settings into the page-ad query without URL-encoding; a null static
	 * such as APP_ID appears as the text "null", and UserID 42 yields "user_id=42".
	 */
	private String getURL(String ID) {
		String url = "";

		url = url + "https://developer.ads-server.example/";
		url = url + "ad/showAd";
		url = url + "?" + "user_id=";

		url = url + UserID;
		url = url + "&" + "app_id=";

		url = url + APP_ID;
		url = url + "&" + "api_key=";

		url = url + API_KEY;
		url = url + "&" + "app_version=";

		url = url + APP_VERSION;
		url = url + "&" + "size=";

		url = url + POPUP_SIZE;
		url = url + "&" + "id=";

		url = url + ID;

		return url;
	}

	/**
	 * Returns "" for a null object or a missing key, so callers can call equals on the result
	 * without a null check.
	 */
	private String safeGetJsonString(JSONObject root, String key) {
		if (root == null)
			return "";

		String result = "";
		try {
			result = root.getString(key);

		} catch (JSONException e) {
		}

		return result;
	}

	/**
	 * Returns -1 for a null object or for a key that is missing or not a number.
	 */
	private int safeGetJsonInt(JSONObject root, String key) {
		if (root == null)
			return -1;

		int result = -1;
		try {
			result = root.getInt(key);

		} catch (JSONException e) {
		}

		return result;
	}

	/** Apps should pick their own listeners **/
	public interface initFinishListener {
		public void onSuccess();
		public void onFail();
	}

	/**
	 * The three accessors read the LorraVioConfig snapshot filled by the runnables, so mConfig
	 * must have been set by init.
	 */
	protected MoreAppInfo getBannerList() {
		return mConfig.moreAppInfo;
	}

	protected NagInfo getDefaultNagConfiguration() {
		return mConfig.defaultNagInfo;
	}

	protected NagInfo getPushNagConfiguration() {
		return mConfig.pushNagInfo;
	}

	/**
	 * A new PlayServices instance reads the stored token on each call; the registration runnable
	 * calls this repeatedly while it polls.
	 */
	private String getGCMRegistrationID() {
		return new PlayServices(this.mContext, GCM_SENDERID).getRegistrationId();
	}

	/**
	 * Reloads the asset on every call and returns null when the file or the key is absent, logging
	 * the reason.
	 */
	private String readProperty(String parameterKey) {
		String result = null;

		Properties pro = new Properties();
		try {
			InputStream in = mContext.getAssets().open("lorravio.properties");
			try {
				pro.load(in);
			} finally {
				in.close();
			}

			try {
				result = pro.get(parameterKey).toString();

			} catch (Exception e) {
				Log.e(TAG,
						"init: Error reading from properties. Are you sure you "
								+ "have created lorravio.properties in your assets folder? "
								+ "Did you enter the required parameter " + parameterKey + "?");
			}
		} catch (Exception e) {
			Log.e(TAG,
					"init: Error reading from properties. Are you sure you have "
							+ "created lorravio.properties in your assets folder? "
							+ "Did you enter the required parameter " + parameterKey + "?");
		}

		return result; 
	}

	/**
	 * A missing key makes get return null and toString throw. With no app_id, for example, API_KEY
	 * is assigned, APP_ID and GCM_SENDERID keep their earlier values, and nothing is committed to
	 * preferences.
	 */
	private void getProperties() {
		Properties pro = new Properties();

		try {
			InputStream in = mContext.getAssets().open("lorravio.properties");
			try {
				pro.load(in);
			} finally {
				in.close();
			}

			try {
				API_KEY = pro.get("api_key").toString();
				APP_ID = pro.get("app_id").toString();
				GCM_SENDERID = pro.get("gcm_sender_id").toString();
				prefsEditor.putString("api_key", API_KEY);
				prefsEditor.putString("app_id", APP_ID);
				prefsEditor.commit();

			} catch (Exception e) {
				Log.e(TAG,
						"init: Error reading from properties. Are you sure you "
								+ "have created lorravio.properties in your assets folder? "
								+ "Did you enter the required parameters api_key, app_id, and gcm_sender_id?");
			}

		} catch (IOException e) {
			Log.e(TAG,
					"init: Error reading from properties. Are you sure you have "
							+ "created lorravio.properties in your assets folder? "
							+ "Did you enter the required parameters api_key, app_id, and gcm_sender_id?");
		}
	}

	/**
	 * Picks the first banner width that is at least the display width, scanning the list in
	 * ascending width order. Example: a display 720 px wide skips 315, 477 and 639 and picks
	 * 767x206. A display wider than 1534 px matches nothing and falls back to the last entry,
	 * 1534x411. Each call chooses anew, so a later call with another display width sends its own
	 * size.
	 */
	private void getSize() {
		ArrayList<bannerSize> allBannerSizes = new ArrayList<bannerSize>();
		ArrayList<Integer> allBannerWidths = new ArrayList<Integer>();

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int dWidth = metrics.widthPixels;
		int dHeight = metrics.heightPixels;

		allBannerSizes.add(new bannerSize(315, 112));
		allBannerSizes.add(new bannerSize(477, 170));
		allBannerSizes.add(new bannerSize(639, 227));
		allBannerSizes.add(new bannerSize(767, 206));
		allBannerSizes.add(new bannerSize(900, 320));
		allBannerSizes.add(new bannerSize(1120, 300));
		allBannerSizes.add(new bannerSize(1534, 411));

		// Resetting to null on each call lets the fallback below detect that no width matched.
		BANNER_SIZE = null;
		for (bannerSize size : allBannerSizes) {
			allBannerWidths.add(size.width);
			if (size.width >= dWidth) {
				BANNER_SIZE = String.valueOf(size.width) + "x" + String.valueOf(size.height);
				break;
			}
		}

		if (BANNER_SIZE == null) {
			BANNER_SIZE = String.valueOf(allBannerSizes.get(allBannerSizes.size() - 1).width) + "x"
					+ String.valueOf(allBannerSizes.get(allBannerSizes.size() - 1).height);
		}

		// The popup reuses the banner size, and the value is also saved under "size" in
		// preferences.
		POPUP_SIZE = BANNER_SIZE;
		prefsEditor.putString("size", POPUP_SIZE);
		prefsEditor.commit();
	}

	/**
	 * Called from the client
	 * 
	 * @param resource_name
	 */
	public void setPushNotificationIcon(String resource_name) {
		if (LorraVioSDK.isEnabled == false)
			return;

		Log.d(TAG, "setPushNotificationIcon");
		try {
			// getIdentifier returns 0 when the name has no matching drawable in this package,
			// which is the else branch below.
			int resId = mContext.getResources().getIdentifier(resource_name,
					"drawable", mContext.getPackageName());
			if (resId != 0) {
				prefsEditor.putInt(PROPERTY_SMALLICON, resId);
				prefsEditor.commit();
				Log.i(TAG, "setPushNotificationIcon: Success");
			} else {
				Log.e(TAG,
						"setPushNotificationIcon: Resource not found");
			}

		} catch (Exception e) {
			Log.e(TAG,
					"setPushNotificationIcon: Error setting Push Notification icon");
		}
	}

	/**
	 * Called from the client
	 */
	public void disable() {
		// Only blocks future calls, and the static flag applies process-wide; a thread already
		// running continues to completion.
		LorraVioSDK.isEnabled = false;
	}

	/**
	 * Called from the client
	 */
	public void enable() {
		LorraVioSDK.isEnabled = true;
	}

}
