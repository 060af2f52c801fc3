/*
 * Shows a full-screen ad in an activity. A WebView fills a FrameLayout, and its bottom-right
 * button counts down from 5 and becomes a working Close button only when the timer ends. Intent
 * extras choose the source. With is_default_nag true, the page comes from CacheManager's
 * interstitial file and is reported as viewed, and then a fresh interstitial is cached. Otherwise
 * the ad is fetched from the server by its ad_id, and LorraVio.init runs first when no session id
 * is stored. The LorraVio singleton's nagScreenShowed flag is set in onCreate and cleared in
 * onDestroy on finishing. Pausing destroys the WebView and finishes the activity.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.LorraVio.LorraVioSDK.utils.Utils;

import org.json.JSONObject;

public class Interstitial extends Activity {
    private static String TAG = "lorravio-sdk";
    private static final boolean LogResponses = false;
    /**
     * This is the intent extra key. When the key is missing it reads as false in onCreate, which
     * selects the fetch-by-id path.
     */
    public static String isARandomAd = "is_default_nag";
    private FrameLayout mFLNagView;
    private WebView mWebInterstitial;
    private Button mBtnClose;
    private Context mContext;
    private SharedPreferences prefs;
    /**
     * Defaults to true, so an intent with no extras at all takes the cached-ad path.
     */
    private boolean isRandomPageAd = true;
    private String target_url = "";
    private String url = "";
    /**
     * -1 means no ad id was given; getAdFromPushNotification calls finish when it sees it.
     */
    private int ad_id = -1;
    private String terms = "";
    private AdInfo mNagInfo;
    private CacheManager cacheManager;
    private String page = "";
    private boolean clicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before initComponents and runCountdown, because createLayout is
        // what sets mFLNagView and mBtnClose.
        setContentView(createLayout());
        mContext = this;
        ServerCom.setContext(mContext);

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Bundle.getBoolean returns false for an absent key, so extras without this flag fall
            // to the push branch, which reads only "ad_id".
            isRandomPageAd = extra.getBoolean(isARandomAd);
            if (isRandomPageAd) {
                this.ad_id = extra.getInt("id");
                this.url = extra.getString("url");
                this.target_url = extra.getString("target_url");
                this.terms = extra.getString("terms");
            } else {
                this.ad_id = extra.getInt("ad_id");
            }
        }

        try {
            // When another interstitial is already flagged as showing, no WebView is built. In the
            // cached path, showInterstitial's catch then finishes this activity.
            if (!(LorraVio.getInstance(this).nagScreenShowed)) {
                initComponents();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing interstitial\n" + e.getMessage());
            finish();
        }

        if (isRandomPageAd == false) {
            getAdFromPushNotification();
        } else {
            cacheManager = new CacheManager(this);
            // The cached interstitial's page location, which showInterstitial passes straight to
            // WebView.loadUrl.
            page = cacheManager.getAdFile("interstitial");
            if (page != null && page.length() == 0) {

            }
        }
        // The flag is set only after setup, so this instance's own check above still builds its
        // WebView. Later instances see the flag until onDestroy clears it.
        LorraVio.getInstance(this).nagScreenShowed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private View createLayout() {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        // button
        Button btnClose = new Button(this);
        // The button is bottom-right and wrap-content. It is added before the WebView, so
        // initComponents has to bring it to the front.
        FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        btnClose.setLayoutParams(btnLP);
        btnClose.setText("-");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setShadowLayer(1, 1, 1, Color.BLACK);
        // Resource 0 removes the button background, leaving only white shadowed text over the ad.
        btnClose.setBackgroundResource(0);
        mBtnClose = btnClose;
        frameLayout.addView(btnClose);

        mFLNagView = frameLayout;
        return frameLayout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponents() {
        WebChromeClient chromeClient = new WebChromeClient() {
            // Returning true marks every page console message as handled, so none reaches the log.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        };

        // WebView
        mWebInterstitial = new WebView(this);
        mWebInterstitial.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browse);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "showInterstitialAd: No app opens " + url);
                }
                return true;
            }
        });

        mWebInterstitial.getSettings().setJavaScriptEnabled(true);
        mWebInterstitial.setFocusableInTouchMode(true);
        mWebInterstitial.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebInterstitial.getSettings().setSupportZoom(false);
        mWebInterstitial.setWebChromeClient(chromeClient);

        mWebInterstitial.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        if (LorraVio.noCache) {
        }

        mWebInterstitial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        if (target_url != null && target_url.length() > 0) {
                            if (AdInfo.isMarket(target_url)) {
                                // The user clicked on market
                                ServerCom.adClicked(ad_id, null);
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AdInfo.getMarketParam(target_url)));
                                startActivity(browse);
                            } else {
                                // The user clicked on other
                                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(AdInfo.redirectURL(target_url, prefs.getString("session_id", ""), ad_id)));
                                startActivity(browse);
                            }
                        }
                    } catch (Exception e) {
                        // Failures such as no app for the intent are logged, and the touch is
                        // dropped.
                        Log.e(TAG, "showInterstitialAd: Cannot open the target of the ad");
                    }
                }
                // Only ACTION_MOVE is consumed, so moves never reach the WebView's scrolling,
                // while down and up events still do.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        mFLNagView.addView(mWebInterstitial);
        // The WebView was added after the button, so without this the close button would sit
        // beneath the ad.
        mBtnClose.bringToFront();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LorraVio.getInstance(this).onResume();
        // The countdown restarts on every resume, and the close button has no listener until it
        // ends.
        runCountdown();

        // In the fetch-by-id path, showInterstitial runs from the server response instead, once a
        // URL is known.
        if (isRandomPageAd == false) {
            getAdFromPushNotification();
            return;
        }
        showInterstitial();
    }

    /**
     * Starts above zero so onBackPressed ignores back until the timer lowers it. onTick already
     * writes 0 at the 600 ms tick (600 / 1000 = 0), so back works about 600 ms before the Close
     * label appears.
     */
    private int countdown = 4;

    private void runCountdown() {
        // Shows 5 at once; the first tick writes the same value, since 5600 / 1000 = 5.
        mBtnClose.setText("5");
        // With ticks every 500 ms over 5600 ms, integer division makes millisUntilFinished / 1000
        // count down: 5100 ms shows 5, 4600 ms shows 4, and so on until 600 ms shows 0.
        new CountDownTimer(5600, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown = (int) (millisUntilFinished / 1000);
                mBtnClose.setText(countdown + "");
            }

            @Override
            public void onFinish() {
                countdown = 0;
                mBtnClose.setText("Close");
                // Only here does the button gain its click listener, so tapping it earlier does
                // nothing.
                mBtnClose.setOnClickListener(mBtnOnClickListener);
            }
        }.start();
    }

    /**
     * Makes the WebView visible over a transparent background. In the cached path it loads the
     * page, clears the cached interstitial, reports the view for ad_id and asks LorraVio to cache
     * a replacement for the next showing. In the fetch path the caller has already loaded the
     * page. Any exception finishes the activity.
     */
    private void showInterstitial() {
        try {
            mWebInterstitial.setVisibility(View.VISIBLE);
            mWebInterstitial.setBackgroundColor(Color.TRANSPARENT);
            mWebInterstitial.setHorizontalScrollBarEnabled(false);
            mWebInterstitial.setVerticalScrollBarEnabled(false);

            mFLNagView.setBackgroundColor(Color.TRANSPARENT);

            if (isRandomPageAd) {
                cacheManager.readFromFile(CacheManager.cachedInterstitial.filePath);
                mWebInterstitial.loadUrl(page);
                cacheManager.clearAd("interstitial");
                ServerCom.adViewed(ad_id, null);
                LorraVio.getInstance(mContext).cacheAd("interstitial");
            }
        } catch (Exception e) {
            finish();
        }
    }

    private void sendAdClick() {
        try {
            new ServerCom();
            ServerCom.setContext(this);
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

    /*
    Called whenever the Interstitial is handled by Push Notifications
     */
    private void getAdFromPushNotification() {
        if (ad_id == -1) {
            finish();
        }

        new ServerCom();
        ServerCom.setContext(this);
        // A non-empty stored session id lets the request go out at once. Otherwise LorraVio.init
        // runs first and the request follows from its onSuccess. If init fails, nothing is
        // requested and the activity stays up with only its countdown button.
        String session_id = prefs.getString("session_id", "");
        if (session_id != null && session_id.length() > 0) {
            requestAdWithAdId(ad_id);
        } else {
            LorraVio.getInstance(this).init(new LorraVio.initFinishListener() {
                @Override
                public void onSuccess() {
                    requestAdWithAdId(ad_id);
                }

                @Override
                public void onFail() {
                }
            }, null);
        }
    }

    /**
     * On timeout or failure the activity finishes. On success the "ad" object is copied into an
     * AdProperties. A missing or empty object, or a parse error, is only logged and falls through
     * to the url check below.
     */
    private void requestAdWithAdId(int ad_id) {
        ServerCom.getInterstitialAdFromID(ad_id, new ServerCom.RespHandler() {

            @Override
            public void onTimeOut() {
                Interstitial.this.finish();
                Log.e(TAG, "showInterstitialAd: Getting interstitial ad timed out");
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onSuccess(String response, JSONObject data) {
                AdProperties info = new AdProperties();
                try {
                    JSONObject ad = data.getJSONObject("ad");
                    if (ad != null && ad.length() != 0) {

                        info.url = Utils.safeGetJsonString(ad, "url");
                        info.refresh_rate = Utils.safeGetJsonInt(ad, "refresh_rate");
                        info.target_url = Utils.safeGetJsonString(ad, "target_url");
                        // A target_url that reads as the text "null" becomes an empty string, so
                        // the touch listener opens nothing for it.
                        info.target_url = info.target_url.equals("null") ? "" : info.target_url;
                        info.terms = Utils.safeGetJsonString(ad, "terms");

                        Log.i(TAG, "showInterstitialAdFromPush: " + info.toString());
                    } else {
                        Log.i(TAG, "showInterstitialAd: No interstitial ad is available");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showInterstitialAd: Improper interstitial ad or no interstitial ads are available");
                }

                try {
                    // Without a non-empty url nothing is loaded, and the activity stays up with
                    // only its countdown button.
                    if (info.url != null && info.url.length() > 0) {
                        url = info.url;
                        target_url = info.target_url;
                        terms = info.terms;
                        // The SDK version parameter is joined with "&", so the server's url is
                        // expected to carry a query string already. The fields are copied first
                        // because the touch listener reads target_url from the activity.
                        mWebInterstitial.loadUrl(url + "&" + AdInfo.addSDKVersion(prefs));
                        showInterstitial();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "showInterstitialAd: Error showing ad.");
                }
            }

            @Override
            public void onFailure(String response, String reason) {
                Interstitial.this.finish();
                Log.e(TAG, "showInterstitialAd: Error in getting interstitial ad. Message: " + reason);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        LorraVio.getInstance(this).onPause();

        // Leaving the screen ends the interstitial: the WebView is destroyed and the activity
        // finished, so a later resume never returns to it.
        clearWebView();

        Interstitial.this.finish();
    }

    /**
     * Clears the webview object.
     */
    public void clearWebView() {
        // Blanks the page, detaches the chrome client and destroys the WebView. Any exception is
        // swallowed, so a partly built activity can still pause.
        try {
            if (mWebInterstitial != null)
                mWebInterstitial.loadUrl("");
            mWebInterstitial.setWebChromeClient(null);
            // the closed interstitial's page and engine are let go
            mWebInterstitial.destroy();
        } catch (Exception ex) {
            // Ignore exception here
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the countdown is above zero.
        if (countdown <= 0)
            Interstitial.this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Only a finishing activity resets the shared flags; a destroy without finishing
            // leaves nagScreenShowed set.
            if (this.isFinishing()) {

                LorraVio.getInstance(this).nagScreenShowed = false;
                LorraVioConfig.getInstance(this).webInterstitial = null;
            }
        } catch (Exception e1) {
            // Ignore exception here
            e1.printStackTrace();
        }
    }

    /**
     * The countdown's onFinish is the only place this listener is attached to the close button.
     */
    private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Interstitial.this.finish();
            return;
        }
    };

}
