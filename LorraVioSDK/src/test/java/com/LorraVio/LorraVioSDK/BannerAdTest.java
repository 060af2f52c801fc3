/*
 * Walks one banner popup through its life. Three banner ads are queued; the first is cached, shown
 * at the top at hdpi size, tapped to open its interstitial, then closed. The popup reopens with
 * the second ad, which keeps showing when the following fetch is refused and swaps to the third at
 * its next refresh.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends Host {

	@Test
	@Config(qualifiers = "hdpi")
	public void showsTheCachedBannerInAPopup() {
		Map<String, Object> expanding = AdServer.ad(41, "banner", "http://ads-api.example/ads/41.html?v=1", "");
		// interstitial_ad makes this banner an expanding one, so the tap below must start
		// Interstitial with 61 as its ad_id extra.
		expanding.put("interstitial_ad", 61);
		server.ads.add(expanding);
		Map<String, Object> refreshing = AdServer.ad(42, "banner", "http://ads-api.example/ads/42.html?v=1", "");
		// Each advance(30000) below reaches one refresh of ad 42.
		refreshing.put("refresh_rate", 30);
		server.ads.add(refreshing);
		server.ads.add(AdServer.ad(43, "banner", "http://ads-api.example/ads/43.html?v=1", ""));
		initLorraVio(new AdType().bannerAd());
		waitFor("banner cached", () -> CacheManager.cachedBanner != null);

		LorraVio sdk = LorraVio.getInstance(activity);
		sdk.showBanner(activity, true, Gravity.TOP);
		waitFor("banner shown", () -> sdk.isBannerVisible);
		PopupWindow popup = sdk.banner;
		assertTrue(popup.isShowing());
		Banner banner = find(popup.getContentView(), Banner.class);
		// The popup loads the copy cached in the cache dir, with the current session id appended,
		// not the remote page.
		assertEquals("file://" + activity.getCacheDir() + "/banner_41?session_id=" + LorraVio.Session_Id,
				shadowOf(banner).getLastLoadedUrl());
		assertEquals("41", last("adViewed").get("id"));
		// 320x75 dp at density 1.5
		banner.measure(0, 0);
		// 320 * 1.5 = 480 and 75 * 1.5 = 112.5, which comes out as 112.
		assertEquals(480, banner.getMeasuredWidth());
		assertEquals(112, banner.getMeasuredHeight());

		// a tap on an expanding banner opens its interstitial
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent expanded = nextStarted();
		assertEquals(Interstitial.class.getName(), expanded.getComponent().getClassName());
		assertEquals(61, expanded.getIntExtra("ad_id", -1));

		// a second call while it shows does nothing
		sdk.showBanner(activity);
		// Runs the main looper once, so any work the second showBanner posted has had its chance
		// to replace the popup before the identity check.
		waitFor("idle", () -> true);
		assertSame(popup, sdk.banner);

		// the close button appears once the page has loaded, and closes the popup
		View close = popup.getContentView().findViewById(300);
		// The close button stays hidden until the WebChromeClient reports 100% progress, which the
		// test drives by hand because the shadow WebView loads nothing.
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(banner).getWebChromeClient().onProgressChanged(banner, 100);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertFalse(popup.isShowing());
		assertFalse(sdk.isBannerVisible);

		// the shown banner was replaced in the cache, so the next popup shows the next ad
		waitFor("next banner cached", () -> CacheManager.cachedBanner != null);
		// Refusing getAd makes the fetch started by the next show fail. asked holds the count
		// before that show, so the wait below sees exactly one more request.
		server.refused.add("getAd");
		int asked = server.received("getAd").size();
		sdk.showBanner(activity, true, Gravity.TOP);
		waitFor("banner shown again", () -> sdk.isBannerVisible);
		Banner next = find(sdk.banner.getContentView(), Banner.class);
		assertEquals("file://" + activity.getCacheDir() + "/banner_42?session_id=" + LorraVio.Session_Id,
				shadowOf(next).getLastLoadedUrl());
		waitFor("second adViewed", () -> server.received("adViewed").size() == 2);
		assertEquals("42", last("adViewed").get("id"));

		// the fetch of the following ad failed: at its refresh_rate the shown one stays, and asks again
		waitFor("refused fetch", () -> server.received("getAd").size() == asked + 1);
		server.refused.clear();
		// The page is marked as fully loaded and drawn once before the clock moves, so the refresh
		// runs on a banner that has finished showing.
		shadowOf(next).getWebChromeClient().onProgressChanged(next, 100);
		next.draw(new Canvas());
		advance(30000);
		// With nothing cached after the refused fetch, the refresh keeps ad 42 visible and loaded
		// rather than hiding or blanking it.
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals("file://" + activity.getCacheDir() + "/banner_42?session_id=" + LorraVio.Session_Id,
				shadowOf(next).getLastLoadedUrl());

		// the next refresh swaps in the following ad, cached by then
		waitFor("following banner cached", () -> CacheManager.cachedBanner != null);
		// In the second 30 s period ad 43 is cached, so the same Banner view loads banner_43 and
		// reports it viewed.
		advance(30000);
		assertEquals("file://" + activity.getCacheDir() + "/banner_43?session_id=" + LorraVio.Session_Id,
				shadowOf(next).getLastLoadedUrl());
		waitFor("third adViewed", () -> server.received("adViewed").size() == 3);
		assertEquals("43", last("adViewed").get("id"));
	}
}
