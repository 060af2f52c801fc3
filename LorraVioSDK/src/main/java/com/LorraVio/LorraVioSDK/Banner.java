/*
 * A WebView that shows a banner ad taken from the shared cache, sizes itself by screen size, and
 * refreshes on a timer. The constructor waits for SDK init through a listener. setAd then loads
 * the cached page, reports a view, clears that cache slot and starts fetching the next banner on a
 * new thread. When the page reaches full progress, a delayed task either shows the newly cached
 * banner or, if none is cached yet, requests one and tries again one period later. Refreshing is
 * held while the app is in the background and resumed by the activity state listener.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class Banner extends WebView {
	private static final String TAG = "lorravio-sdk";
	private static final boolean debug = false;
	
	/**
	 * Seconds between refreshes, taken from the shown ad; zero or less disables refresh.
	 */
	private int refresh_rate = -1;
	private int ad_id = -1;
	
	/*
	 * A deadlock for when the ad is supposed to refresh but isn't visible
	 * This holds us onto refresh until we're back in the foreground
	 */
	private boolean shouldResumeRefresh = false;
	/**
	 * Set by onDraw; setAd only swaps the ad when the view has been drawn since the last swap or
	 * is not shown.
	 */
	private boolean isGettingDrawn = false;
	private boolean finishedInit = false;
	
	/* The context field */
	Activity mContext;
	
	private SharedPreferences prefs;
	
	private CacheManager cacheManager;
	
	/* Runs the refreshes; unload cancels the pending one */
	private Handler refreshHandler = new Handler();
	
	@SuppressLint("SetJavaScriptEnabled")
	public Banner(Activity context) {
		super(context);
		mContext = context;
		
		ServerCom.setContext(mContext);
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		cacheManager = new CacheManager(context);
		
		setTag("banner_ad");
		
		// The first ad is set only from this callback, so a banner created before init stays blank
		// until the callback fires.
		LorraVio.getInstance(context).registerInitFinishedListener(new LorraVio.PrivateInitListener() {
			@Override
			public void finished() {
				finishedInit = true;
				setAd();
			}
		});
		
		LorraVio.getInstance(context).registerActivityStateListener(new LorraVio.ActivityStateListener() {
			@Override
			public void onResume() {
				// A refresh held while the app was in the background is replayed here;
				// isGettingDrawn is forced true so the draw check in setAd passes.
				if(shouldResumeRefresh && finishedInit) {
					shouldResumeRefresh = false;
					isGettingDrawn = true;
					setAd();
				}
			}

			@Override
			public void onPause() {
				
			}
		});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		isGettingDrawn  = true;
		super.onDraw(canvas);
	}
	
	public void unload() {
		// Cancels any pending refresh first so the delayed task cannot call setAd on a destroyed
		// WebView.
		refreshHandler.removeCallbacksAndMessages(null);
		removeAllViews();
		destroy();
	}
	
	/*
	 * A way to see whether this has finished loading
	 */
	public interface loadedListener {
		public void hasLoaded(boolean status);
	}
	public loadedListener listener = null;
	
	/**
	 * Replaces any earlier listener; only one is kept, and with none registered notifyLoaded does
	 * nothing.
	 */
	public void registerLoadedListener(loadedListener listener) {
		this.listener = listener;
	}
	
	private void notifyLoaded(boolean status) {
		if(listener != null) listener.hasLoaded(status);
	}
	
	private void setAd() {
		/*
		 * This handles a deadlock that happens when we're refreshing an ad but the screen isn't
		 * currently on. This locks the ads until we're back to the foreground
		 */
		if(ApplicationStateHelper.isActivityVisible() && (isGettingDrawn || isShown() == false)) {
			// Clears the draw flag so the next refresh waits until the new ad has been drawn.
			isGettingDrawn = false;
			
			AdProperties info = cacheManager.getAdProperties(AdInfo.KEY_BANNER);
			
			/* Error handling on the ad fetched */
			try {
				// An empty banner slot hides the view instead of leaving a blank frame.
				if(info == null) {
					Log.i(TAG, "showBanner: No banner ad is available");
					setVisibility(View.GONE);
					return;
				} else {
					refresh_rate = info.refresh_rate;
					ad_id = info.id;
					Log.i(TAG, "showBanner: Banner ad fetched");
				}
			} catch(Exception e) {
				Log.e(TAG, "showBanner: Improper banner ad or no banner ads are available");
				setVisibility(View.GONE);
				return;
			}
			
			// An ad without a page URL loads nothing and is not reported as viewed.
			if(info.url != null && info.url.length() > 0) {
				setWebViewClient(new WebViewClient(){
					// Each navigation inside the banner is handed to an external app through
					// ACTION_VIEW, and returning true keeps the WebView from following it.
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							mContext.startActivity(browse);
						} catch(ActivityNotFoundException e) {
							Log.e(TAG, "showBanner: No app opens " + url);
						}
			
						return true;
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						Log.e(TAG, "showBanner: Error in getting banner ad. Error code: " + errorCode + " Message: " + description);
						setVisibility(View.GONE);
					}
				});
			
				setWebChromeClient(new WebChromeClient() {  
					@Override
					public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
						return true;
					}
					
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						super.onProgressChanged(view, newProgress);
						
						// Progress 100 counts as loaded, so the refresh period is measured from
						// page load rather than from setAd.
						if(newProgress == 100) {
							notifyLoaded(true);
							
							/* Load the next ad if refresh is needed */
							if(refresh_rate > 0) {
								refreshHandler.postDelayed(new Runnable() {
					                @Override
					                public void run() {
										// the next ad is fetched after each show; until it is cached the shown one stays
										if(cacheManager.getAdProperties(AdInfo.KEY_BANNER) == null) {
											loadNewAd();
											refreshHandler.postDelayed(this, refresh_rate * 1000);
											return;
										}
										setAd();
					                }
					            }, refresh_rate * 1000);
							}
						}
					}
				});
			
				getSettings().setJavaScriptEnabled(true);
				setFocusableInTouchMode(true);
				getSettings().setPluginState(WebSettings.PluginState.ON);
				setVerticalScrollBarEnabled(false);
				setHorizontalScrollBarEnabled(false);
			
				if(LorraVio.noCache) {
				}
			
				String page = cacheManager.getAdFile(AdInfo.KEY_BANNER);
				loadUrl(page);
				
				handleClicks(info.interstitial_ad);
				
				ServerCom.adViewed(info.id, null);
				// The slot is cleared after reading so the same ad is not shown twice, then a
				// fresh banner is fetched to fill it for the next refresh.
				cacheManager.clearAd(AdInfo.KEY_BANNER);
				loadNewAd();
			}
		} else {
			// Not visible, or not drawn since the last swap: remember the refresh so onResume can
			// replay it.
			shouldResumeRefresh = true;
		}
	}
	
	private void loadNewAd() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LorraVio.getInstance(mContext).cacheAd(AdInfo.KEY_BANNER);
			}
		}).start();
	}
	
	private void handleClicks(final int interstitial_ad) {
		setOnTouchListener(new OnTouchListener() {		
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a finger lift counts as a click; an interstitial id of 0 or less means
				// there is no expandable ad to open.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					try {
						if(interstitial_ad > 0) {
							try {
								Intent openAd = new Intent(mContext, Interstitial.class);
								openAd.putExtra("ad_id", interstitial_ad);
								openAd.putExtra(Interstitial.isARandomAd, false);
								mContext.startActivity(openAd);
							} catch(Exception e) {
								Log.e(TAG, "showBanner: Error opening expandable banner.");
							}
						}
					} catch(Exception e) {}
				}
				// Consuming only ACTION_MOVE blocks scrolling of the page while taps still reach
				// the WebView.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		
	}

	@SuppressWarnings("unused")
	private void sendAdClick() {
		try {
			ServerCom.adClicked(ad_id, new ServerCom.RespHandler() {
				
				@Override
				public void onTimeOut() {
					Log.e(TAG, "sendAdClick: Timeout");
				}
				
				@Override
				public void onSuccess(String response, JSONObject data) {
					Log.i(TAG, "sendAdClick: Captured click event");
				}
				
				@Override
				public void onFailure(String response, String message) {
					Log.e(TAG, "sendAdClick: Failed: " + message);
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "sendAdClick: Error sending ad click. Please report this");
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int[] sizes = getBannerSize();
		setMeasuredDimension(sizes[0], sizes[1]);
	}
	
	@SuppressLint("NewApi")
	protected int[] getBannerSize() {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int dWidth = 0;
        int dHeight = 0;
        // From API 17 getRealSize gives the full display size including system bars; older devices
        // use the metrics size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	Point size = new Point();
        	try {
        	    display.getRealSize(size);
        	    dWidth = size.x;
        	    dHeight = size.y;
        	} catch (NoSuchMethodError nse) {
        	    Log.i("error", "it can't work");
        	}
        } else {
        	dWidth = metrics.widthPixels;
        	dHeight = metrics.heightPixels;
        }
        
        // Physical inches, pixels over dpi, decide the large case, e.g. 1200x1920 px at 213 dpi is
        // about 5.6 x 9.0 in, a 10.6 in diagonal.
        float yInches = metrics.heightPixels/metrics.ydpi;
        float xInches = metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        boolean portrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;
        double density  = metrics.density;
        
        /* Large detection */
        if(diagonalInches >= 6.0) {                    
            // 70% of the screen side, keeping the 320x75 aspect ratio
        	int adWidth = (portrait) ? (int)(dWidth * 0.7) : (int)(dHeight * 0.7);
        	// e.g. a portrait width of 1200 px gives 840 px wide and 1200 * 0.7 * 75 / 320 = 196
        	// px high.
        	int actualWidth = (portrait) ? dWidth : dHeight;
        	int adheight = (int) (actualWidth * 0.7 * 75 / 320);
        	
            return new int[] {adWidth,adheight};  
        } else {
        	// Smaller screens get a fixed 320x75 dp size, e.g. 960x225 px at density 3.0.
        	return new int[] {(int)(density * 320), (int)(density * 75)};
        }
    }
}
