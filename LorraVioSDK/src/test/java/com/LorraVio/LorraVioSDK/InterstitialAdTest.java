/*
 * Follows an interstitial from fetch to close. A show with nothing cached only fetches ad 11, and
 * a second show opens it. Ad 12's missing page drops it from the cache, a tap opens the market
 * link and reports adClicked, and close and back do nothing until a 6 s countdown ends.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends Host {

	@Test
	public void showsTheCachedInterstitial() {
		server.ads.add(AdServer.ad(11, "interstitial", "http://ads-api.example/ads/11.html?v=1",
				"https://play.google.com/store/apps/details?id=com.example.game"));
		server.ads.add(AdServer.ad(12, "interstitial", "http://ads-api.example/ads/12.html?v=1", "http://shop.example/12"));
		// Marks ad 12's page path as missing on the server, so that download fails later in the
		// test.
		server.missing.add("/ads/12.html");
		initLorraVio(new AdType());

		// nothing cached: the call fetches one and opens nothing
		LorraVio.getInstance(activity).showInterstitialAd(activity);
		waitFor("interstitial cached", () -> CacheManager.cachedInterstitial != null);
		assertEquals("interstitial", last("getAd").get("type"));
		assertNull(nextStarted());
		waitFor("page downloaded", () -> server.received("ads/11.html").size() == 1);
		// The page download carries an sdk query parameter, which is expected to be 25.
		assertEquals("25", server.received("ads/11.html").get(0).get("sdk"));

		LorraVio.getInstance(activity).showInterstitialAd(activity);
		Intent intent = nextStarted();
		assertEquals(Interstitial.class.getName(), intent.getComponent().getClassName());
		assertEquals(11, intent.getIntExtra("id", -1));
		// nextStarted only records the intent, so the activity is built from it here to run its
		// lifecycle and create its WebView and button.
		Interstitial interstitial = Robolectric.buildActivity(Interstitial.class, intent).setup().get();

		WebView page = find(interstitial.getWindow().getDecorView(), WebView.class);
		String sessionId = LorraVio.Session_Id;
		assertEquals("file://" + activity.getCacheDir() + "/interstitial_11?session_id=" + sessionId,
				shadowOf(page).getLastLoadedUrl());
		assertEquals("11", last("adViewed").get("id"));
		// Showing ad 11 takes it out of the cache, which starts the fetch of the next
		// interstitial, ad 12.
		waitFor("next interstitial", () -> server.received("getAd").size() == 2);
		// its page can't be had: that ad leaves the cache rather than show a blank page
		waitFor("its page asked", () -> server.received("ads/12.html").size() == 1);
		waitFor("the ad dropped", () -> CacheManager.cachedInterstitial == null);

		// a tap opens the market link and reports the click
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// The web link of the ad is opened as a market link with the same id query.
		assertEquals("market://details?id=com.example.game", nextStarted().getDataString());
		assertEquals("11", last("adClicked").get("id"));

		// the close button and back work only after the countdown
		Button close = find(interstitial.getWindow().getDecorView(), Button.class);
		// Before the countdown ends, both the click and back are ignored, so isFinishing stays
		// false.
		close.performClick();
		interstitial.onBackPressed();
		assertFalse(interstitial.isFinishing());
		// 6000 ms runs the countdown out; after that the button reads Close and its click finishes
		// the activity.
		advance(6000);
		assertEquals("Close", close.getText().toString());
		close.performClick();
		assertTrue(interstitial.isFinishing());
	}
}
