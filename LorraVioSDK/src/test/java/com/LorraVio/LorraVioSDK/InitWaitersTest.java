/*
 * Checks that a second init and a forced show, both made while the first init is still running,
 * wait for it. Only one startup is sent, both listeners succeed, and the interstitial with id 13
 * opens afterwards.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InitWaitersTest extends Host {

	@Test
	public void callsMadeWhileInitRunsAreServedWhenItEnds() {
		server.ads.add(AdServer.ad(13, "interstitial", "http://ads-api.example/ads/13.html?v=1", ""));
		LorraVio sdk = LorraVio.getInstance(activity);
		Outcome first = new Outcome();
		Outcome second = new Outcome();
		sdk.init(first, new AdType().bannerAd());
		sdk.init(second, new AdType().bannerAd());
		// forced: it waits for an interstitial, which this init doesn't preload by itself
		sdk.showInterstitialAd(activity, true);

		waitFor("both listeners told", () -> first.successes == 1 && second.successes == 1);
		// A single startup shows that the second init joined the running one instead of
		// registering again.
		assertEquals(1, server.received("startup").size());
		Intent shown = awaitStarted();
		assertEquals(Interstitial.class.getName(), shown.getComponent().getClassName());
		assertEquals(13, shown.getIntExtra("id", -1));
	}
}
