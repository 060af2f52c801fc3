/*
 * Keeps a default AdInfo, a cached interstitial WebView slot and a page-shown flag in one instance
 * that getInstance creates on first call and then returns; the constructor ignores its Context.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.webkit.WebView;

class LorraVioConfig {
    private static LorraVioConfig config;
    AdInfo defaultPageInfo = new AdInfo();
    /**
     * Cached ad web .
     */
    protected WebView webInterstitial = null;

    protected boolean mIsPageAdShowed = false;

    public static LorraVioConfig getInstance(Context context) {
        if (config == null) {
            config = new LorraVioConfig(context);
        }
        return config;
    }

    LorraVioConfig(Context context) {


    }


}
