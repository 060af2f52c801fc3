/*
 * Displays a cached native ad in a WebView placed in the host layout. Three events can arrive in
 * any order: LorraVio's init finishing, the first global layout and the native ad being cached.
 * Each one sets its flag and calls setAd once all three are set. setAd checks the size and the
 * activity's visibility, loads the cached page, wires link and touch handling, reports the view,
 * drops the cached entry and asks for the next one; its chrome client then reschedules setAd after
 * refresh_rate seconds. Deferred loads are recorded in shouldResumeRefresh and replayed by the
 * activity-resume listener.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class NativeAd extends WebView {
    private static final String TAG = "lorravio-sdk";
    Context mContext;
    /**
     * Gates extra logging; with false, console and progress messages are not logged.
     */
    private boolean debug = false;
    /**
     * Seconds between refreshes, taken from each ad; zero or less schedules no refresh.
     */
    private int refresh_rate = -1;
    private int ad_id = -1;
    private boolean hasBeenLaidOut = false;
    private boolean finishedInit = false;
    private boolean clicked = false;
    /**
     * Set when setAd had to wait for the activity or for a draw; the resume listener clears it and
     * retries.
     */
    private boolean shouldResumeRefresh = false;
    /**
     * True around this view's own setVisibility calls. Once it is closed after layout,
     * onVisibilityChanged treats changes as coming from outside.
     */
    private boolean allowedVisibilityChange = true;
    private boolean hasLoaded = false;
    private boolean hasCached = false;
    /**
     * onDraw sets it and setAd clears it, so a refresh proceeds only if the view has been drawn
     * since the last one.
     */
    private boolean isGettingDrawn = false;
    private int color = Color.WHITE;
    private CacheManager cacheManager;
    private SharedPreferences prefs;

    @SuppressLint("SetJavaScriptEnabled")
    public NativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NativeAd(Context context) {
        super(context);
        init(context);
    }

    public NativeAd(Context context, int backgroundColor) {
        super(context);
        color = backgroundColor;
        init(context);
    }

    private void init(Context context) {
        // The layout editor preview skips all setup, so preferences, the cache and the LorraVio
        // singleton are never touched there.
        if (this.isInEditMode())
            return;
        mContext = context;
        ServerCom.setContext(mContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        cacheManager = new CacheManager(context);
        this.setTag("native_ad");
        // Hidden until an ad loads; before the first layout this does not close the visibility
        // gate.
        changeVisibility(View.GONE);
        this.setBackgroundColor(Color.TRANSPARENT);
        // If there is some slight delay in asynchronous tasks
        LorraVio.getInstance(context).registerInitFinishedListener(new LorraVio.PrivateInitListener() {

            @Override
            public void finished() {
                finishedInit = true;
                // Whichever of the three flags is set last triggers the first load.
                if (hasBeenLaidOut && finishedInit && hasCached) {
                    setAd();
                }
            }
        });
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                hasBeenLaidOut = true;
                if (hasBeenLaidOut && finishedInit && hasCached) {
                    setAd();
                }
                // Removed after the first layout so hasBeenLaidOut is set once and setAd is not
                // re-triggered on every relayout.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        LorraVio.getInstance(context).registerActivityStateListener(new LorraVio.ActivityStateListener() {

            @Override
            public void onResume() {
                if (shouldResumeRefresh) {
                    shouldResumeRefresh = false;
                    // Forcing isGettingDrawn lets setAd pass its draw check even when the view
                    // stayed shown but was not redrawn while paused.
                    isGettingDrawn = true;
                    setAd();
                }
            }

            @Override
            public void onPause() {
            }
        });
        LorraVio.getInstance(context).registerNativeCachedListener(new LorraVio.NativeCachedListener() {

            @Override
            public void hasCached() {
                hasCached = true;
                if (hasBeenLaidOut && finishedInit && hasCached) {
                    setAd();
                }
            }
        });
        // A view made after init asks for its ad: a cached ad goes to it, or a fetch notifies it
        if (finishedInit)
            LorraVio.getInstance(context).cacheAd("native");
    }

    private void setAd() {
        // With an unsupported size, a notice showing the pixel size replaces the ad and the view
        // is made visible, for example for a 300x300 dp view, which is neither 3:2 nor 4:1. setAd
        // stops here on every call while the size stays unsupported.
        if (incompatibleSize == true) {
            Log.e(TAG, "Wrong size");
            loadData("<html><body style=\"border: 1px solid #000; text-align: center\">Wrong size. Either 3:2, 4:1. Current size is " + getWidth() + "x" + getHeight() + "</body></html>", "text/html; charset=UTF-8", null);
            changeVisibility(View.VISIBLE);
            return;
        }

        // While the host activity is not visible, the load waits for the resume listener.
        if (!ApplicationStateHelper.isActivityVisible()) {
            shouldResumeRefresh = true;
            return;
        }

        // Proceeds when the view has been drawn since the last call or is not on screen. The first
        // load passes because init left the view GONE, so isShown is false. A shown view that has
        // not been redrawn defers to the next resume.
        if (isGettingDrawn || !isShown()) {
            isGettingDrawn = false;
            AdProperties info = cacheManager.getAdProperties("native");
            try {
                // With no cached ad, a fetch is requested and the view is hidden.
                if (info == null) {
                    Log.i(TAG, "showNativeAd: No native ad is available");
                    LorraVio.getInstance(mContext).cacheAd("native");
                    changeVisibility(View.GONE);
                    return;
                } else {
                    refresh_rate = info.refresh_rate;
                    ad_id = info.id;
                    Log.i(TAG, "showNativeAd: Native ad fetched");
                }
            } catch (Exception ex) {
                Log.e(TAG, "showNativeAd: Improper native ad or no native ads are available");
                changeVisibility(View.GONE);
                return;
            }
            if (info != null) {
                if (info.url != null && info.url.length() > 0) {
                    // Assign the client first
                    this.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                mContext.startActivity(browse);
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "showNativeAd: No app opens " + url);
                            }
                            return true;
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Log.e(TAG, "showNativeAd: Error in getting banner ad. Error code: " + errorCode + " Message: " + description);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setAd();
                                }
                            }, 60 * 1000);
                        }
                    });

                    WebChromeClient client = new WebChromeClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage cm) {
                            if (debug)
                                Log.i(TAG, cm.message());
                            return true;
                        }

                        // At progress 100 the ad counts as loaded and the next refresh is
                        // scheduled; for example, a refresh_rate of 30 posts setAd after 30000 ms.
                        public void onProgressChanged(WebView view, int progress) {
                            super.onProgressChanged(view, progress);
                            if (progress == 100) {
                                if (debug) {
                                    Log.d(TAG, "showNativeAd: Native ad showed");
                                }
                                hasLoaded = true;
                                if (refresh_rate > 0) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // a view taken off the screen stops refreshing
                                            if (getWindowToken() != null)
                                                setAd();
                                        }
                                    }, refresh_rate * 1000);
                                }
                            }
                        }
                    };

                    this.setWebChromeClient(client);
                    this.getSettings().setJavaScriptEnabled(true);
                    this.setFocusableInTouchMode(true);
                    this.getSettings().setPluginState(WebSettings.PluginState.ON);
                    this.getSettings().setSupportZoom(false);
                    this.setVerticalScrollBarEnabled(false);
                    this.setHorizontalScrollBarEnabled(false);
                    if (LorraVio.noCache) {
                    }
                    // The cached file is what gets loaded; info.url only has to be non-empty to
                    // reach this point.
                    String page = cacheManager.getAdFile("native");
                    loadUrl(page);
                    // Touch handling is rebuilt for each ad so that clicks use that ad's target
                    // and ad_id.
                    handleClicks(info.target_url, info.terms);
                    if (this.getVisibility() != View.VISIBLE)
                        changeVisibility(View.VISIBLE);

                    // The view is reported first. Then the cached entry is dropped and another
                    // fetch is requested, so the next refresh finds an ad.
                    ServerCom.adViewed(info.id, null);
                    cacheManager.clearAd("native");
                    LorraVio.getInstance(mContext).cacheAd("native");

                    // Re-applying the same layout params requests a new layout after the size
                    // changed while an ad was shown.
                    if (hasSizeChanged) {
                        ViewGroup.LayoutParams lp = this.getLayoutParams();
                        this.setLayoutParams(lp);
                        hasSizeChanged = false;
                    }
                    this.invalidate();
                }
            }
        } else {
            // If the view has not been drawn since the last load, the load waits for the next
            // activity resume.
            shouldResumeRefresh = true;
        }
    }

    private void handleClicks(final String target_url, final String terms) {
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        if (target_url != null && target_url.length() > 0) {
                            if (AdInfo.isMarket(target_url)) {
                                // The user clicked on market
                                ServerCom.adClicked(ad_id, null);
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AdInfo.getMarketParam(target_url)));
                                mContext.startActivity(browse);
                            } else {
                                // The user clicked on other
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(AdInfo.redirectURL(target_url, prefs.getString("session_id", ""), ad_id)));
                                mContext.startActivity(browse);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    // Used for tracking clicks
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
                public void onFailure(String response, String reason) {
                    Log.e(TAG, "sendAdClick: Failed: " + reason);
                }

            });
        } catch (Exception e) {
            Log.e(TAG, "sendAdClick: Error sending ad click. Please report this");
        }
    }

    /**
     * Opens the gate around its own setVisibility so onVisibilityChanged sees the change as
     * allowed. It closes the gate again once the view has been laid out; before that the gate
     * stays open.
     */
    private void changeVisibility(final int visibility) {
        allowedVisibilityChange = true;
        setVisibility(visibility);
        if (hasBeenLaidOut) {
            // Once shown, block further visibility changes
            allowedVisibilityChange = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Marks a draw so the next setAd may refresh.
        this.isGettingDrawn = true;
        super.onDraw(canvas);

    }

    private boolean isInScreenRect() {
        View parent = this.getRootView();
        if (this.getLeft() > parent.getWidth())
            return false;
        if (this.getTop() > parent.getHeight())
            return false;
        if (this.getRight() < 0)
            return false;
        if (this.getBottom() < 0)
            return false;
        return true;
    }

    /**
     * Recomputed on every size change; while it is true, setAd shows the size notice.
     */
    private boolean incompatibleSize = false;
    private aspectRatios aspectRatio = null;

    public static enum aspectRatios {
        a1to1, a6to1, a1to6
    }

    /**
     * Set when the size changes after the first layout; setAd consumes it to re-apply the layout
     * params.
     */
    private boolean hasSizeChanged = false;
    private int height = -1;
    private int width = -1;

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The check runs on every size change, both before and after the first layout.
        isSizeCompatible(w, h);
        if (hasBeenLaidOut) {
            if (debug)
                Log.e(TAG, "Size has changed when the ad was shown to " + w + "x" + h);
            hasSizeChanged = true;
        } else {
            width = w;
            height = h;
        }
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Acts only once the gate is closed, that is, after the first layout and outside
        // changeVisibility.
        if (!allowedVisibilityChange) {
            if (debug) {
                Log.i(TAG, "Outside visibility change to " + visibility);
            } else {
                if (debug)
                    Log.e(TAG, "Visibility has changed to " + visibility + ".");
                // Once loaded, an outside visibility change, which is not allowed, is undone by
                // forcing the view back to VISIBLE. This branch runs only when debug is false.
                if (hasLoaded)
                    changeVisibility(View.VISIBLE);
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Checks to see whether there's a quite different aspect ratio concerning
     * loaded View initiation and View size
     **/
    private void isSizeCompatible(int width, int height) {
        // Converts both sides to dp and rejects either side under 30 dp. It then accepts a width
        // strictly within 3 dp of 3:2 or 4:1 of the height, using integer division. For example,
        // 150x100 passes (147 < 150 < 153) and 400x100 passes (397 < 400 < 403), while 300x100 and
        // 20x100 are rejected.
        width = dpFromPx(width);
        height = dpFromPx(height);
        if (this.debug)
            Log.i(TAG, "isSizeCompatible: " + width + "x" + height);
        this.incompatibleSize = false;
        if (width < 30 || height < 30) {
            this.incompatibleSize = true;
            return;
        }
        if (width < height * 3 / 2 + 3 && width > height * 3 / 2 - 3) {
            return;
        }
        if (width < height * 4 + 3 && width > height * 4 - 3) {
            return;
        }
        this.incompatibleSize = true;

    }

    private String getAspectRatio() {
        switch (this.aspectRatio) {
            case a1to1:
                return "1:1";
            case a6to1:
                return "6:1";
            case a1to6:
                return "1:6";
            default:
                return null;
        }
    }

    private int dpFromPx(final float px) {
        // Divides pixels by the screen density and rounds, so 450 px at density 3.0 gives 150 dp.
        return Math.round(px / getContext().getResources().getDisplayMetrics().density);
    }
}
