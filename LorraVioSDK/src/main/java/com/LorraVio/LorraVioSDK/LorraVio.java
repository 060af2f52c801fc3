package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.LorraVio.LorraVioSDK.gcm.PlayServices;
import com.LorraVio.LorraVioSDK.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LorraVio {
	private static final String TAG = "lorravio-sdk";
	private static final boolean debug = false;

	/* API keys */
	public static String API_KEY = null;
	public static String APP_ID = null;
	public static String GCM_SENDERID = null;

	/* API details */
	protected static final String SDK_VERSION = "3.0";

	/* Callbacks */
	ArrayList<PrivateInitListener> privateInitListeners;
	ArrayList<ActivityStateListener> activityStateListeners;
	ArrayList<NativeCachedListener> nativeCachedListeners;
	InterstitialCachedListener interstitialCachedListener;

	/* Others */
	private static LorraVio api;
	private Thread initThread;
	private Thread interstitialThread;
	private Context mContext;
	private Handler mHandler;
	private static CacheManager cacheManager;
	private ActivityStateListener sessionListener;
	private LorraVioConfig mConfig;

	/* SDK variables */
	protected static String Session_Id = "";
	protected static int Native_Ad_Freq = 5;
	protected static String APP_VERSION = null;
	protected static String POPUP_SIZE = null;
	protected static String BANNER_SIZE = null;

	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private static final String PREF_KEY_REGISTERED = "is_registered";
	private static final String PREF_KEY_SESSION_ID = "session_id";
	public static final String PROPERTY_SMALLICON = "small_icon";
	protected static Boolean isEnabled = true;
	protected static Boolean inTestingMode = false;
	protected static Boolean noCache = false;
	boolean nagScreenShowed = false;

	private LorraVio(Context c) {
		mContext = c;
		new ServerCom();
		ServerCom.setContext(c);
		videoCompletionList = new HashMap<Integer, MediaPlayer.OnCompletionListener>();
		excludedAdTypes = new HashMap<String, Boolean>();
	}

	/**
	 * @return true if session_id is missing or empty
	 */
	private boolean isSessionInvalid() {
		// Session_Id starts as "" and endSession sets it to null, so both values must count as "no
		// session".
		if (Session_Id == null || Session_Id.length() < 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the GCM registration ID through PlayServices. Returns an empty
	 * string if an error occurs.
	 * 
	 * @return registered GCM ID for the current application
	 */
	private String getGCMRegistrationID() {
		String reg_id = "";
		try {
			PlayServices ps = new PlayServices(mContext, GCM_SENDERID);
			reg_id = ps.getRegistrationId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return reg_id;
	}

	/**
	 * Fetches values from the app's meta-data.
	 */
	private void getProperties() {
		try {
			final ApplicationInfo ai = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
			final Bundle bundle = ai.metaData;
			// If the manifest has no meta-data at all, bundle is null and this throws, which also
			// ends in the catch block and disables the SDK.
			API_KEY = bundle.getString("api_key");
			GCM_SENDERID = bundle.containsKey("gcm_sender_id") ? bundle
					.getString("gcm_sender_id") : null;

			// determine values
			if (GCM_SENDERID != null) {
				if (!GCM_SENDERID.contains("gcm"))
					Log.e(TAG,
							"init: Error reading meta-data. gcm_sender_id must start with the word gcm followed by your gcm sender ID.");
				// Strips every occurrence of "gcm", not just a leading one, so a value without the
				// prefix is passed through unchanged apart from any "gcm" inside it.
				GCM_SENDERID = GCM_SENDERID.replace("gcm", "");
			}

			final int target_sdk = ai.targetSdkVersion;
			// A missing api_key is routed into the catch block below, which logs the meta-data
			// help text and disables the SDK for the rest of the process.
			if (API_KEY == null)
				throw new Exception();

			// save values
			prefsEditor.putInt("target_sdk", target_sdk);
			prefsEditor.putString("api_key", API_KEY);
			prefsEditor.commit();

			// determine app status
			final boolean debugMode = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			// Debuggable builds set noCache to true; release builds set it to false.
			noCache = debugMode;
		} catch (final Exception e) {
			Log.e(TAG,
					"init: Error reading meta-data. Add api_key (mandatory) and optionally gcm_sender_id meta-data. "
							+ "Example:\n<meta-data android:name=\"api_key\" android:value=\"<your_api_key>\"/>\n"
							+ "<meta-data android:name=\"gcm_sender_id\" android:value=\"gcm<your_gcm_sender_id>\"/>\n"
							+ "Aborting and disabling SDK.");
			isEnabled = false;
		}
	}

	/**
	 * Check if the GMS library is added in the project
	 */
	private boolean existPlayServices() {
		try {
			Class
					.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			return true;
		} catch (ClassNotFoundException exception) {
			Log.w(TAG, "Google Play Services library is not added");
			return false;
		}
	}

	/**
	 * Calculates the banner sizes
	 */
	private static class bannerSize {
		public int width = 0;
		public int height = 0;
		public static double density = 1;

		public bannerSize(int w, int h) {
			// Sizes are scaled by the shared static density and truncated, e.g. 320x50 at density
			// 1.5 gives 480x75.
			width = (int) (w * density);
			height = (int) (h * density);
		}
	}

	private static MediaPlayer mediaPlayer;
	private static boolean isMediaPrepared = false;

	/**
	 * Runs on a worker thread. cache=true fetches a new audio ad; cache=false builds a new player
	 * and, when prepare is true, loads the cached ad's URL asynchronously.
	 */
	private void manageAudioAd(final boolean cache, final boolean prepare) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The flag is cleared first so playAudioAd cannot start a player that is about
					// to be stopped and replaced.
					isMediaPrepared = false;
					if (mediaPlayer != null) {
						// a player that was never prepared can't be stopped, only reset
						try {
							mediaPlayer.stop();
						} catch (IllegalStateException e) {
						}
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					if (cache) {
						cacheAd("audio");
					} else {
						initializeMediaPlayer();

						if (prepare) {
							mediaPlayer.setDataSource(mContext, Uri
									.parse(cacheManager.getAdProperties("audio").url));
							mediaPlayer.prepareAsync();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "manageAudioAd: Cannot prepare audio ad.");
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Adds a new listener to private list
	 */
	protected void registerInitFinishedListener(PrivateInitListener listener) {
		if (privateInitListeners == null)
			privateInitListeners = new ArrayList<LorraVio.PrivateInitListener>();

		// With a live session the listener runs at once on the caller's thread and is never
		// stored; otherwise it waits for notifyPrivateInitListeners after a successful init.
		if (!isSessionInvalid()) {
			listener.finished();
		} else {
			privateInitListeners.add(listener);
		}
	}

	/**
	 * Calls `finished` in every listener in the list
	 */
	protected void notifyPrivateInitListeners() {
		if (privateInitListeners == null)
			return;

		for (PrivateInitListener i : privateInitListeners) {
			if (i != null) {
				i.finished();
			}
		}

		// Each listener fires once per successful init; clearing keeps a later init from replaying
		// earlier requests.
		privateInitListeners.clear();
	}

	/**
	 * Adds a new listener to list
	 */
	protected void registerActivityStateListener(ActivityStateListener listener) {
		if (activityStateListeners == null)
			this.activityStateListeners = new ArrayList<LorraVio.ActivityStateListener>();
		this.activityStateListeners.add(listener);
	}

	/**
	 * Calls `onResume` and `onPause` of all listeners in the list
	 */
	protected void notifyActivityStateListeners() {
		// Visibility is read once per listener from ApplicationStateHelper, so the caller must
		// update that state before notifying, as onPause and onResume do.
		if (activityStateListeners == null)
			return;

		Iterator<ActivityStateListener> iter = activityStateListeners
				.iterator();
		while (iter.hasNext()) {
			ActivityStateListener i = iter.next();
			if (i != null) {
				if (ApplicationStateHelper.isActivityVisible()) {
					i.onResume();
				} else {
					i.onPause();
				}
			} else {
				// remove if it's null
				iter.remove();
			}
		}
	}

	/**
	 * Clears the entire list. Triggered when `endSession` is triggered.
	 */
	protected void removeAllActivityStateListener() {
		if (activityStateListeners != null)
			activityStateListeners.clear();
	}

	/**
	 * Adds a new listener to the list.
	 */
	protected void registerNativeCachedListener(NativeCachedListener listener) {
		if (nativeCachedListeners == null)
			this.nativeCachedListeners = new ArrayList<LorraVio.NativeCachedListener>();
		this.nativeCachedListeners.add(listener);
	}

	/**
	 * Calls `hasCached` of the FIRST listener in the list
	 */
	protected void notifyFirstNativeCachedListener() {
		if (nativeCachedListeners == null)
			return;
		if (nativeCachedListeners.size() == 0)
			return;

		// Listeners are served in registration order, one per cached native ad, so each waiting
		// native ad gets exactly one notification.
		nativeCachedListeners.get(0).hasCached();
		nativeCachedListeners.remove(0);
	}

	/**
	 * Removes all NativeCachedListener
	 */
	protected void removeAllNativeCachedListener() {
		if (nativeCachedListeners != null)
			nativeCachedListeners.clear();
	}

	/**
	 * Sets the listener. Only 1 listener is kept.
	 */
	protected void registerInterstitialCachedListener(
			InterstitialCachedListener listener) {
		this.interstitialCachedListener = listener;
	}

	/**
	 * Triggers the `hasCached` function of the listener
	 */
	protected void notifyInterstitialCachedListener() {
		if (interstitialCachedListener == null)
			return;
		interstitialCachedListener.hasCached();
	}

	/**
	 * Clears the listener
	 */
	protected void removeInterstitialCachedListener() {
		// Only one interstitial listener is kept, so it is cleared after firing to keep a later
		// cache from showing the ad a second time.
		if (interstitialCachedListener != null)
			interstitialCachedListener = null;
	}

	protected void cacheAd(final String ad_type) {
		// make sure `ad_type` was not a failure in a recent cache operation
		if (excludedAdTypes.containsKey(ad_type) == true
				&& excludedAdTypes.get(ad_type).booleanValue() == true)
			return;

		// An already cached ad is not fetched again; a native or interstitial request is answered
		// straight from the cache.
		if (cacheManager.getAdProperties(ad_type) != null) {
			if (ad_type.equals("native")) {
				notifyFirstNativeCachedListener();
			} else if (ad_type.equals("interstitial")) {
				notifyInterstitialCachedListener();
				removeInterstitialCachedListener();
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ServerCom.RespHandler cacheHandler = new ServerCom.RespHandler() {
						@Override
						public void onTimeOut() {
						}

						@SuppressLint("SetJavaScriptEnabled")
						@Override
						public void onSuccess(String response, JSONObject data) {
							AdProperties info = new AdProperties();

							try {
								JSONObject ad = data.getJSONObject("ad");

								// An empty "ad" object leaves info with default fields, and that
								// empty info is still saved below.
								if (!(ad == null || ad.length() == 0)) {
									info.id = Utils.safeGetJsonInt(ad, "id");
									info.url = Utils
											.safeGetJsonString(ad, "url");
									info.type = Utils.safeGetJsonString(ad,
											"type");
									info.refresh_rate = Utils.safeGetJsonInt(ad,
											"refresh_rate");
									info.target_url = Utils.safeGetJsonString(
											ad, "target_url");
									info.terms = Utils.safeGetJsonString(ad,
											"terms");
									info.interstitial_ad = Utils.safeGetJsonInt(ad,
											"interstitial_ad");

									Log.i(TAG, "cacheAd: " + ad_type
											+ " ad fetched");
								}
							} catch (Exception e) {
								excludedAdTypes.put(ad_type, true);
								e.printStackTrace();
							}

							try {
								// Saving and notifying happen even after a parse error, so waiting
								// listeners are still released.
								cacheManager.saveAd(info);

								if (ad_type.equals("audio")) {
									// An audio ad needs a prepared MediaPlayer before
									// playAudioAd can start it; preparing here, once the ad is
									// saved, lets playback begin without a delay.
									manageAudioAd(false, true);
								}

								if (ad_type.equals("native")) {
									notifyFirstNativeCachedListener();
								} else if (ad_type.equals("interstitial")) {
									notifyInterstitialCachedListener();
									// The interstitial listener is single-use; see
									// removeInterstitialCachedListener.
									removeInterstitialCachedListener();
								}
							} catch (Exception e) {
							}
						}

						@Override
						public void onFailure(String response, String message) {
						}
					};
					ServerCom.getAd(ad_type, true, cacheHandler);
				}
			}).start();
		}
	}

	/**
	 * List of ad types that should never be cached. Should there be a failed
	 * attempt in querying or caching the ad, it will be added to this list to
	 * prevent continuous fetching.
	 */
	protected static HashMap<String, Boolean> excludedAdTypes;

	/**
	 * Gets the SDK instance, creating it on first use. Returns null if the
	 * context is null.
	 * 
	 * @param context
	 * @return
	 */
	public static LorraVio getInstance(Context context) {
		if (context == null) {
			Log.e(TAG, "getInstance: Context is null");
			return null;
		}

		// The first non-null context is kept for the life of the process; later calls ignore their
		// context argument.
		if (api == null) {
			api = new LorraVio(context);
			cacheManager = new CacheManager(context);
		}

		return api;
	}

	private static void initializeMediaPlayer() {
		// Releasing the old player frees its native resources before a new one replaces it.
		if (mediaPlayer != null)
			mediaPlayer.release();

		mediaPlayer = new MediaPlayer();
		mediaPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// playAudioAd checks this flag and refuses to start until the async
						// prepare has finished.
						isMediaPrepared = true;
					}
				});
	}

	/**
	 * Initializes Lorravio SDK. Assigns a session ID.
	 * 
	 * This method will try to register the device if it is not yet registered in
	 * the RT server.
	 * 
	 * @param initFinishedListener
	 *            function to execute on success
	 * @param adType
	 *            content list that will be preloaded
	 * 
	 */
	private boolean isInitializing = false;

	public void init(final initFinishListener initFinishedListener,
			final AdType adType) {
		if (!isEnabled)
			return;

		try {
			// check if there is an existing initialization: a second call waits for it and is
			// told of its success
			if (initThread != null) {
				registerInitFinishedListener(new PrivateInitListener() {
					@Override
					public void finished() {
						if (initFinishedListener != null)
							initFinishedListener.onSuccess();
					}
				});
				return;
			} else if (!isSessionInvalid()) {
				Log.i(TAG, "init: You already have a session running. Calling onSuccess.");
				initFinishedListener.onSuccess();
				return;
			} else
				isInitializing = true;

			mConfig = LorraVioConfig.getInstance(mContext);
			mHandler = new Handler();
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			prefsEditor = prefs.edit();
			// getProperties may clear isEnabled, but the rest of init still runs in this call.
			getProperties();
			APP_VERSION = String.valueOf(Utils.getAppVersion(mContext));

			// save app version
			prefsEditor.putString("app_version", APP_VERSION);
			prefsEditor.commit();
			
			Runnable confirmRegistration = new Runnable() {
				@Override
				public void run() {
					// get device registration ID from GCM servers
					String gcm_reg_id = null;
					if (existPlayServices()
							&& PlayServices.checkPlayServices(mContext)) {
						if (GCM_SENDERID == null || GCM_SENDERID.length() == 0)
							Log.w(TAG,
									"init: gcm_sender_id is invalid. Push notifications will be disabled.");
						else {
							PlayServices PS = new PlayServices(mContext,
									GCM_SENDERID);
							gcm_reg_id = PS.getGCMRegistrationID();

							// retry up to 3 times with a 2-second sleep
							final int wait = 2000;
							int retries = 0;
							while (gcm_reg_id == null
									|| gcm_reg_id.length() == 0) {
								if (retries > 2) {
									Log.w(TAG,
											"init: GCM device token was not assigned");
									break;
								}

								// wait for a while
								try {
									// An interruption does not advance retries, so the loop keeps
									// trying until it gets a token or completes 3 retries.
									Thread.sleep(wait);
									gcm_reg_id = PS.getGCMRegistrationID();
									retries++;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						Log.w(TAG, "init: Running LorraVio SDK without push notification support.");
					}

					Log.d(TAG, "init: Registering in LorraVio servers");
					// A null gcm_reg_id is passed when Play Services is missing or no token came
					// back, registering the device without push support.
					ServerCom.startup(Utils.getDeviceID(mContext),
							gcm_reg_id, String.valueOf(Utils.getAppVersion(mContext)),
							new ServerCom.RespHandler() {
								@Override
								public void onTimeOut() {
									Log.e(TAG, "init: Timeout");
									initThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener.onFail();
										}
									});
									isInitializing = false;
								}

								@Override
								public void onSuccess(String response,
										JSONObject data) {
								        Log.i(TAG, "init: Success");
								        
									// get variable data
									try {
										Session_Id = data.getString("session_id");
										// If native_ad_freq is missing, the JSONException is
										// swallowed; Session_Id may already be set and
										// Native_Ad_Freq keeps 5.
										Native_Ad_Freq = data.getInt("native_ad_freq");
									} catch (JSONException e) {

									}

									// set registered
									if (Session_Id.length() > 0) {
										prefsEditor.putBoolean(
												PREF_KEY_REGISTERED, true);
									}
									prefsEditor.putString(
											PREF_KEY_SESSION_ID, Session_Id);
									prefsEditor.commit();

									// let other threads wait for the session id
									// to
									// be
									// assigned
									initThread = null;

									// handle success callback
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener
														.onSuccess();
										}
									});
									
									sessionListener = new ActivityStateListener() {
									        
									        @Override
									        public void onResume() {
									                
									        }
									        
									        @Override
									        public void onPause() {
                                                                                    if (banner != null) {
									        	banner.dismiss();
                                                                                    }

                                                                                    // end the session if no activity becomes visible again
                                                                                    if (!ApplicationStateHelper.isActivityVisible()) {
                                                                                            // A 10000 ms grace period lets an activity
                                                                                            // transition complete; the session ends only if no
                                                                                            // activity is visible after that delay.
                                                                                            mHandler.postDelayed(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                            if (!ApplicationStateHelper
                                                                                                                            .isActivityVisible())
                                                                                                            {
                                                                                                                    Log.i(TAG, "endSession: Triggered automatically as all activities are closed");
                                                                                                                    endSession();
                                                                                                            }
                                                                                                    }
                                                                                            }, 10000);
                                                                                    }
                                                                                }
									};
									registerActivityStateListener(sessionListener);

									// preload ads defined by the
									// developer.
									if (adType != null) {
										// adTypes bits: 1 interstitial, 2 banner, 4 native, 8
										// audio, 0x10 video; e.g. 5 preloads interstitial and
										// native. A forced interstitial that waits is preloaded too.
										if ((adType.adTypes & AdType.Interstitial) > 0 || interstitialCachedListener != null) {
											cacheAd("interstitial");
										}
										if ((adType.adTypes & AdType.Banner) > 0) {
											cacheAd("banner");
										}
										if ((adType.adTypes & AdType.Native) > 0) {
											cacheAd("native");
										}
										if ((adType.adTypes & AdType.Audio) > 0) {
											cacheAd("audio");
										}
										if ((adType.adTypes & AdType.Video) > 0) {
											cacheAd("video");
										}
									}

									// Queued show/play calls run only after the preloads above
									// start, so they may still find an empty cache and trigger
									// their own cacheAd.
									notifyPrivateInitListeners();

									// All initialization procedures have
									// finished. Can proceed to other tasks
									// that needs
									// initialization
									isInitializing = false;
								}

								@Override
								public void onFailure(String response,
										String message) {
									Log.e(TAG, "init: Failed: " + message);

									initThread = null;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if (initFinishedListener != null)
												initFinishedListener
														.onFail();
										}
									});
									isInitializing = false;
								}
							});
				}
			};
			initThread = new Thread(confirmRegistration);
			initThread.start();
		} catch (Exception e) {
			Log.e(TAG, "init: Failed");
			e.printStackTrace();
		}
	}

	/**
	 * Triggers an ApplicationStateListener.onPause() call
	 */
	public void onPause() {
		ApplicationStateHelper.onPause();
		notifyActivityStateListeners();
	}

	/**
	 * Triggers an ApplicationStateListener.onResume() call
	 */
	public void onResume() {
		ApplicationStateHelper.onResume();
		notifyActivityStateListeners();
	}

	/**
	 * Ends the current session. Also called automatically once all activities
	 * are closed.
	 */
	public void endSession() {
		if (!isEnabled)
			return;
		try {
			if (isSessionInvalid()) {
				Log.e(TAG, "endSession: No session_id is assigned. Did you call init()?");
				return;
			}

			ServerCom.endSession(new ServerCom.RespHandler() {

				@Override
				public void onTimeOut() {
					Log.e(TAG, "endSession: Timed out");
				}

				@Override
				public void onSuccess(String response, JSONObject data) {
					Log.i(TAG, "endSession: Session ended");
					
					//clean up session id
					Session_Id = null;
					// The stored id is set to an empty string, which isSessionInvalid treats the
					// same as the in-memory null.
					prefs.edit().putString(PREF_KEY_SESSION_ID, "").commit();
				}

				@Override
				public void onFailure(String response, String message) {
					Log.e(TAG, "endSession: Failed: "+message);
				}
			});

			// remove any floating banners
			if (banner != null) {
				banner.dismiss();
			}

			// removes all activity state listeners
			removeAllActivityStateListener();

			// removes all native cached listener
			removeAllNativeCachedListener();

			// clear ads from cache
			cacheManager.clearAllAds();
		} catch (Exception e) {
			Log.e(TAG, "endSession: Failed. Was init() called before calling endSession() again?");
			e.printStackTrace();
		}
	}

	/**
	 * Shows the cached interstitial ad.
	 * 
	 * @param activity
	 * @param force
	 */
	public void showInterstitialAd(final Activity activity, boolean force) {
		if (!isEnabled)
			return;
		Log.d(TAG, "showInterstitialAd");

		try {
			if (interstitialThread != null) {
				Log.e(TAG, "showInterstitialAd: Thread is already running. Wait for the pending operation to end.");
				return;
			}

			if (activity == null) {
				Log.e(TAG, "showInterstitialAd: Activity passed is null");
				return;
			}

			if (nagScreenShowed)
				return;

			if (isSessionInvalid()) {
				Log.e(TAG, "showInterstitialAd: No session_id is assigned. Did you call init()?");

				// During init, force waits for the interstitial to be cached; otherwise it waits
				// only for the session, which may leave the cache still empty.
				if (isInitializing) {
					if (force) {
						registerInterstitialCachedListener(new InterstitialCachedListener() {

							@Override
							public void hasCached() {
								showInterstitialAd(activity);
							}
						});
					} else {
						// if ad is not forced to be cached, wait until init is
						// done,
						// then call this function again
						// see `showInterstitialAd(Activity activity)`
						registerInitFinishedListener(new PrivateInitListener() {

							@Override
							public void finished() {
								showInterstitialAd(activity);
							}
						});
					}
					return;
				}

				// With no session and no init running, an init is started that preloads
				// interstitials and retries this call on success; nothing happens on failure.
				init(new initFinishListener() {

					@Override
					public void onSuccess() {
						showInterstitialAd(activity);
					}

					@Override
					public void onFail() {

					}
				}, new AdType().interstitialAd());

				return;
			}

			AdProperties info = cacheManager.getAdProperties("interstitial");
			if (info != null) {
				Intent intent = new Intent(activity, Interstitial.class);
				// Extras are read back by Interstitial under these keys; renaming any key here
				// must be mirrored there.
				intent.putExtra(Interstitial.isARandomAd, true);
				intent.putExtra("id", info.id);
				intent.putExtra("url", info.url);
				intent.putExtra("type", info.type);
				intent.putExtra("target_url", info.target_url);
				intent.putExtra("terms", info.terms);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					// cannot start activity, e.g. if the activity was not
					// declared in the manifest file.
					Log.e(TAG,"showInterstitialAd: Cannot start interstitial activity.");
				}
			} else {
				// A cache miss only starts a fetch; the caller must show again later, since
				// nothing reshows automatically.
				cacheAd("interstitial");
				Log.w(TAG, "showInterstitialAd: No interstitial ad is available");
			}
		} catch (Exception e) {
			Log.e(TAG, "showInterstitialAd: Failed");
			e.printStackTrace();
		}
	}

	public void showInterstitialAd(final Activity activity) {
		showInterstitialAd(activity, false);
	}

	/**
	 * Listener triggered when the video is closed. See
	 * playVideoAd(MediaPlayer.OnCompletionListener onCompletionListener)
	 */
	protected static HashMap<Integer, MediaPlayer.OnCompletionListener> videoCompletionList;

	public void playVideoAd(final Activity activity) {
		playVideoAd(activity, null);
	}

	public void playVideoAd(final Activity activity,
			final MediaPlayer.OnCompletionListener onCompletionListener) {
		if (!isEnabled)
			return;

		Log.d(TAG, "playVideoAd");
		try {
			if (isSessionInvalid()) {
				Log.e(TAG, "playVideoAd: No session_id is assigned. Did you call init()?");

				if (isInitializing) {
					// wait for init to finish, then call this function again
					registerInitFinishedListener(new PrivateInitListener() {

						@Override
						public void finished() {
							playVideoAd(activity, onCompletionListener);
						}
					});
					return;
				}

				// The caller's completion listener is told that nothing played only when init
				// fails; on success the retry plays the ad and tells it once.
				init(new initFinishListener() {

					@Override
					public void onSuccess() {
						playVideoAd(activity, onCompletionListener);
					}

					@Override
					public void onFail() {
						if (onCompletionListener != null)
							onCompletionListener.onCompletion(mediaPlayer);
					}
				}, new AdType().videoAd());

				return;
			}

			if (activity == null) {
				Log.e(TAG, "playVideoAd: Activity passed is null");
				return;
			}

			AdProperties info = cacheManager.getAdProperties("video");
			if (info != null) {
				// fetch ad from cache and redirect to VideoActivity
				Intent i = new Intent(activity, VideoActivity.class);
				i.putExtra("url", info.url);
				i.putExtra("id", info.id);
				int completion_id = -1;
				if (onCompletionListener != null) {
					// Ids come from 0 to 127; one that a pending listener holds is drawn again.
					do {
						completion_id = (new Random().nextInt(128));
					} while (videoCompletionList.containsKey(completion_id));
					videoCompletionList.put(completion_id,
							onCompletionListener);
				}
				// -1 means no listener was registered for this playback.
				i.putExtra("completion_id", completion_id);
				try {
					activity.startActivity(i);
				} catch (Exception e) {
					// cannot start activity, e.g. if the activity was not
					// declared in the manifest file.
					Log.e(TAG, "playVideoAd: Error starting VideoActivity activity");
				}
			} else {
				cacheAd("video");
				Log.w(TAG, "playVideoAd: No video ad is available.");

				if (onCompletionListener != null)
					onCompletionListener.onCompletion(mediaPlayer);
			}
		} catch (Exception e) {
			Log.e(TAG, "playVideoAd: Failed");
			e.printStackTrace();

			if (onCompletionListener != null)
				onCompletionListener.onCompletion(mediaPlayer);
		}
	}

	/**
	 * Starts playing the cached audio ad. If no audio ad is cached, a caching
	 * process will be initiated.
	 */
	public void playAudioAd() {
		playAudioAd(null);
	}

	/**
	 * Same as playAudioAd() but with a callback that is called when the audio
	 * finishes or cannot be played.
	 */
	public void playAudioAd(
			final MediaPlayer.OnCompletionListener onCompletionListener) {
		if (!isEnabled)
			return;

		Log.d(TAG, "playAudioAd");
		try {
			if (isSessionInvalid()) {
				Log.e(TAG, "playAudioAd: No session_id is assigned. Did you call init()?");

				if (isInitializing) {
					// wait for init to finish, then call this function again
					registerInitFinishedListener(new PrivateInitListener() {

						@Override
						public void finished() {
							playAudioAd(onCompletionListener);
						}
					});
					return;
				}

				init(new initFinishListener() {

					@Override
					public void onSuccess() {
						playAudioAd(onCompletionListener);
					}

					@Override
					public void onFail() {
						if (onCompletionListener != null)
							onCompletionListener.onCompletion(mediaPlayer);
					}
				}, new AdType().audioAd());

				return;
			}

			final AdProperties info = cacheManager.getAdProperties("audio");
			if (info != null) {
				// caches the next audio ad when the app is paused
				final ActivityStateListener listener = new ActivityStateListener() {
					@Override
					public void onResume() {
					}

					@Override
					public void onPause() {
						manageAudioAd(true, false);
					}
				};
				// Adds directly to activityStateListeners, which is only non-null after a
				// successful init has registered its session listener.
				activityStateListeners.add(listener);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The player is prepared asynchronously after caching, so a play
							// request right after the cache fills can arrive too early and report
							// completion instead.
							if (!isMediaPrepared) {
								if (onCompletionListener != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onCompletionListener
													.onCompletion(mediaPlayer);
										}
									});
								}
								Log.e(TAG, "playAudioAd: Not prepared.");
								activityStateListeners.remove(listener);
								return;
							}
							try {
								mediaPlayer.start();
							} catch (IllegalStateException e) {
								// error in playing audio
								if (onCompletionListener != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											onCompletionListener
													.onCompletion(mediaPlayer);
										}
									});
								}
								Log.e(TAG, "playAudioAd: Cannot play audio ad.");
								activityStateListeners.remove(listener);
								return;
							}

							// log the view from our servers
							ServerCom.adViewed(info.id,null);

							// clear audio cache
							cacheManager.clearAd("audio");

							// on error, reset the player
							mediaPlayer
									.setOnErrorListener(new MediaPlayer.OnErrorListener() {
										public boolean onError(
												MediaPlayer mp,
												int what, final int extra) {
											try {
												// remove the listener
												activityStateListeners
														.remove(listener);

												manageAudioAd(false, false);
												if (onCompletionListener != null) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															onCompletionListener
																	.onCompletion(mediaPlayer);
														}
													});
												}
											} catch (Exception e) {
												e.printStackTrace();
											}

											// Returning true marks the error as handled, so
											// MediaPlayer does not also call the completion
											// listener.
											return true;
										}
									});

							mediaPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(
												MediaPlayer mp) {
											if (onCompletionListener != null) {
												onCompletionListener
														.onCompletion(mp);
											}

											// remove listener
											activityStateListeners
													.remove(listener);

											// start caching next audio
											manageAudioAd(true, false);
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				cacheAd("audio");
				Log.w(TAG, "playAudioAd: No audio ad is available.");

				if (onCompletionListener != null)
					onCompletionListener.onCompletion(mediaPlayer);
			}
		} catch (Exception e) {
			Log.e(TAG, "playAudioAd: Failed");
			e.printStackTrace();

			if (onCompletionListener != null)
				onCompletionListener.onCompletion(mediaPlayer);
		}
	}

	/********************* Banner ********************/

	/**
	 * Indicates whether the banner popup is shown already.
	 */
	protected boolean isBannerVisible = false;

	/**
	 * Retry counter for showing the banner. Reset to 10 once it runs out.
	 */
	protected int bannerRetries = 10;
	
	/**
	 * Content View where the banner popup sits.
	 */
	protected PopupWindow banner;
	
        public void showBanner(Activity activity) {
                showBanner(activity, false, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        
        public void showBanner(Activity activity, int gravity) {
                showBanner(activity, false, gravity);
        }
        
	/**
	 * Displays a banner using the locally cached ad.
	 * 
	 * @param activity
	 *            main activity to insert the popup window
	 * @param closeable
	 *            sets if the close button will be used and visible
	 * @param gravity
	 *            position of the banner on screen
	 */
        public void showBanner(final Activity activity, final boolean closeable, final int gravity) {
                if (!isEnabled)
                        return;

                Log.d(TAG, "showBanner");

                try {
                        if (isSessionInvalid()) {
                                Log.e(TAG, "showBanner: No session_id is assigned. Did you call init()?");

                                if (isInitializing) {
                                        // init is triggered. we should wait for it to finish before
                                        // running this function
                                        registerInitFinishedListener(new PrivateInitListener() {
                                                @Override
                                                public void finished() {
                                                        showBanner(activity, closeable, gravity);
                                                }
                                        });
                                        
                                        return;
                                } 
                                init(new initFinishListener() {                                        
                                        @Override
                                        public void onSuccess() {
                                                showBanner(activity, closeable, gravity);
                                        }
                                        
                                        @Override
                                        public void onFail() { }
                                }, new AdType().bannerAd());
                                
                                return;
                        }

                        // Only one banner is shown at a time; the flag is cleared by the dismiss
                        // listener.
                        if (isBannerVisible) {
                                Log.w(TAG, "showBanner: Banner is already on screen.");
                                return;
                        }
                        
                        // create banner
                        banner = new BannerPopUp(activity, closeable);

                        // create the popup window
                        banner.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        banner.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        banner.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                
                                @Override
                                public void onDismiss() {
                                        isBannerVisible = false;
                                        // The dismiss listener resets shared state, so a later
                                        // showBanner can create a new popup.
                                        banner = null;
                                }
                        });

                        Runnable showBanner = new Runnable() {
                                @Override
                                public void run() {
                                        // try to display a banner only for a certain
                                        // amount of tries
                                        if (bannerRetries > 0) {
                                                try {
                                                        // Showing is posted to the handler so the activity's
                                                        // content view can be attached first; if it is not
                                                        // ready, it is tried again a little later.
                                                        View view = activity.findViewById(android.R.id.content);
                                                                
                                                        if (activity != null) {
                                                                banner.showAtLocation(view, gravity, 0, 0);
                                                                isBannerVisible = true;
                                                        }
                                                } catch (Exception e) {
                                                        // activity still not visible or
                                                        // simply no activity found
                                                        bannerRetries--;
                                                        new Handler().postDelayed(this, 500);
                                                }
                                        } else {
                                                // retries is over, resetting for other
                                                // calls
                                                bannerRetries = 10;
                                        }
                                }
                        };
                        
                        // new Handler() binds to the calling thread's Looper, so showBanner must
                        // be called from a thread with a Looper, normally the UI thread.
                        new Handler().post(showBanner);
                } catch (Exception e) {
                        Log.e(TAG, "showBanner: Error initializing handler.");
                        e.printStackTrace();
                }
        }

	/********************* Native Ad ********************/

	/**
	 * Creates a new native ad.
	 * 
	 * @param context
	 * @return the native ad, or null if the SDK is disabled
	 */
	public NativeAd getNativeAd(Context context) {
		if (!isEnabled)
			return null;

		Log.d(TAG, "getNativeAd");

		return new NativeAd(context, null);
	}

	/**
	 * set Push notification Icon
	 */
	public void setPushNotificationIcon(String resource_name) {
		if (!isEnabled)
			return;

		Log.d(TAG, "setPushNotificationIcon");

		try {
			int resId = mContext.getResources().getIdentifier(resource_name,
					"drawable", mContext.getPackageName());

			// getIdentifier returns 0 when no drawable has that name, so nothing is stored then.
			if (resId != 0) {
				prefsEditor.putInt(PROPERTY_SMALLICON, resId);
				prefsEditor.commit();

				Log.i(TAG, "setPushNotificationIcon: Success");
			} else {
				Log.e(TAG, "setPushNotificationIcon: Resource not found");
			}
		} catch (Exception e) {
			Log.e(TAG, "setPushNotificationIcon: Error setting Push Notification icon");
		}
	}

	/********************** User Extra Information ********************/

	public static class UserExtraInformation {
		private String gender;
		private String dob;

		public UserExtraInformation setGender(Gender gender) {
			if (gender == null) {
				Log.e(TAG, "setGender: Gender cannot be null");
				return this;
			}

			// Any non-male value is stored as "female"; null is rejected above and leaves the
			// previous value.
			this.gender = gender == Gender.male ? "male" : "female";
			return this;
		}

		public UserExtraInformation setDOB(int year, int month, int day) {
			String sMonth = month + "";
			String sDay = day + "";

			// The year is checked only for four digits; month and day are not range checked, e.g.
			// (2001, 3, 7) gives "2001-03-07".
			if ((year + "").length() != 4) {
				Log.e(TAG, "setDOB: Year must have length of 4");
				return this;
			}

			if ((month + "").length() == 1)
				sMonth = "0" + month;

			if ((day + "").length() == 1)
				sDay = "0" + day;

			this.dob = year + "-" + sMonth + "-" + sDay;
			return this;
		}

		public enum Gender {
			male, female
		}
	}

	public void setUserExtraInformation(
			UserExtraInformation userExtraInformation) {
		if (!isEnabled)
			return;

		Log.d(TAG, "setUserExtraInformation");

		try {
			// Fields that were never set are sent as null.
			ServerCom.setUserExtra(userExtraInformation.gender,
					userExtraInformation.dob, new ServerCom.RespHandler() {

						@Override
						public void onSuccess(String response,
								JSONObject data) {
							Log.d(TAG, "setUserExtraInformation: Success");
						}

						@Override
						public void onFailure(String response , String message) {
							Log.w(TAG, "setUserExtraInformation: Failure");
						}

						@Override
						public void onTimeOut() {
							Log.w(TAG, "setUserExtraInformation: TimeOut");
						}
					});
		} catch (Exception e) {
			Log.e(TAG, "setUserExtraInformation: Error occured");
		}
	}

	/********************** Others ********************/

	/**
	 * Disables the SDK.
	 */
	public void disable() {
		isEnabled = false;
	}

	/**
	 * Reenables the SDK
	 */
	public void enable() {
		isEnabled = true;
	}

	/*
	 * ---------------------------------- Callback Interfaces
	 * ----------------------------------
	 */
	public static interface initFinishListener {
		void onSuccess();

		void onFail();
	}

	/**
	 * This Interface is called when an {@link Activity} enters onResume or
	 * onPause stage thru `ApplicationStateHelper.onPause() and
	 * ApplicationStateHelper.onResume()` terms
	 */
	protected static interface ActivityStateListener {
		void onResume();

		void onPause();
	}

	/**
	 * SDK internally registers event listener. One of the internally executed
	 * functions is `cacheAd` which sets up this callback.
	 */
	protected static interface NativeCachedListener {
		void hasCached();
	}

	/**
	 * SDK internally registers event listener. Triggered when
	 * showInterstitialAd is forced while initialization is still running.
	 * Caching is run in the background.
	 */
	protected static interface InterstitialCachedListener {
		void hasCached();
	}

	/**
	 * SDK internally registers event listener. Executes a callback once the
	 * init function has successfully assigned a session.
	 */
	protected static interface PrivateInitListener {
		void finished();
	}
}
