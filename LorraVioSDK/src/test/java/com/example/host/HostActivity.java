package com.example.host;

import android.os.Bundle;

import com.LorraVio.LorraVioSDK.AdType;
import com.LorraVio.LorraVioSDK.LorraVio;
import com.LorraVio.LorraVioSDK.LorraVioSDK;

/**
 * The example: the host app's main screen, using both APIs of the SDK as an app would. Like every
 * screen of the app (AppActivity), it forwards onResume and onPause to LorraVio.
 */
public class HostActivity extends AppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// v3 API: register, preload an interstitial and a banner, and show the interstitial once
		// init has succeeded and the ad is cached (force waits for both)
		LorraVio.getInstance(this).init(new LorraVio.initFinishListener() {
			public void onSuccess() {
			}

			public void onFail() {
			}
		}, new AdType().interstitialAd().bannerAd());
		LorraVio.getInstance(this).showInterstitialAd(this, true);

		// older API: register, then show the HTML5/image popup
		LorraVioSDK.getInstance(this).init(new LorraVioSDK.initFinishListener() {
			public void onSuccess() {
				LorraVioSDK.getInstance(HostActivity.this).showHTML5ImagePopup();
			}

			public void onFail() {
			}
		});
	}
}
