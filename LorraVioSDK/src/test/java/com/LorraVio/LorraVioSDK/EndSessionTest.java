/*
 * Checks both ways a session ends. endSession() clears the cached interstitial, reports the old
 * session id and clears Session_Id. Pausing the app's screen ends the new session 10 s later
 * without sending another startup.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class EndSessionTest extends Host {

	@Test
	public void endsTheSessionOnCallAndAfterTheLastPause() {
		server.ads.add(AdServer.ad(61, "interstitial", "http://ads-api.example/ads/61.html?v=1", ""));
		initLorraVio(new AdType().interstitialAd());
		waitFor("interstitial cached", () -> CacheManager.cachedInterstitial != null);
		String first = LorraVio.Session_Id;

		LorraVio.getInstance(activity).endSession();
		assertNull(CacheManager.cachedInterstitial);
		// The session report carries the id of the session being ended, read before it is cleared.
		assertEquals(first, last("session").get("session_id"));
		waitFor("session cleared", () -> LorraVio.Session_Id == null);

		// a later show call starts a new init
		LorraVio.getInstance(activity).showInterstitialAd(activity);
		// With no session left, the show call runs init again, which gives a fresh Session_Id and
		// a second startup.
		waitFor("new session", () -> LorraVio.Session_Id != null && server.received("startup").size() == 2);

		// the app's last screen pauses: the session ends 10 s later
		app.pause();
		// 9000 ms is short of the 10 s delay, so only the first session report exists; the next
		// 1000 ms reaches the delay and sends the second.
		advance(9000);
		assertEquals(1, server.received("session").size());
		advance(1000);
		waitFor("second session end", () -> server.received("session").size() == 2);
		assertEquals(server.received("startup").size(), 2);
	}
}
