/*
 * Checks that a disabled SDK sends no request and tells no init listener anything for init, show
 * or play. After enable(), a normal init runs once and caches an interstitial.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class DisableTest extends Host {

	@Test
	public void disabledSdkDoesNothingUntilEnabled() throws Exception {
		server.ads.add(AdServer.ad(71, "interstitial", "http://ads-api.example/ads/71.html?v=1", ""));
		LorraVio sdk = LorraVio.getInstance(activity);
		sdk.disable();
		Outcome outcome = new Outcome();
		sdk.init(outcome, new AdType().interstitialAd());
		sdk.showInterstitialAd(activity);
		sdk.playAudioAd();
		// Gives any background thread the calls might have started time to reach the server before
		// the empty-request check.
		Thread.sleep(500);
		waitFor("idle", () -> true);
		assertTrue(server.received().isEmpty());
		assertEquals(0, outcome.successes + outcome.failures);

		sdk.enable();
		initLorraVio(new AdType().interstitialAd());
		waitFor("interstitial cached", () -> CacheManager.cachedInterstitial != null);
		// Exactly one startup means the init made while the SDK was disabled was dropped, not
		// queued.
		assertEquals(1, server.received("startup").size());
	}
}
