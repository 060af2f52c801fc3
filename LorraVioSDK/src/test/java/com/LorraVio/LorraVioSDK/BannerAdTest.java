package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends Host {

	@Test
	public void showsTheCachedBannerInAPopup() {
		server.ads.add(AdServer.ad(41, "banner", "http://ads-api.example/ads/41.html?v=1", ""));
		server.ads.add(AdServer.ad(42, "banner", "http://ads-api.example/ads/42.html?v=1", ""));
		initLorraVio(new AdType().bannerAd());
		waitFor("banner cached", () -> CacheManager.cachedBanner != null);

		LorraVio sdk = LorraVio.getInstance(activity);
		sdk.showBanner(activity, true, Gravity.TOP);
		waitFor("banner shown", () -> sdk.isBannerVisible);
		PopupWindow popup = sdk.banner;
		assertTrue(popup.isShowing());
		Banner banner = find(popup.getContentView(), Banner.class);
		assertEquals("file://" + activity.getCacheDir() + "/banner_41?session_id=" + LorraVio.Session_Id,
				shadowOf(banner).getLastLoadedUrl());
		assertEquals("41", last("adViewed").get("id"));

		// a second call while it shows does nothing
		sdk.showBanner(activity);
		waitFor("idle", () -> true);
		assertSame(popup, sdk.banner);

		// the close button appears once the page has loaded, and closes the popup
		View close = popup.getContentView().findViewById(300);
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(banner).getWebChromeClient().onProgressChanged(banner, 100);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertFalse(popup.isShowing());
		assertFalse(sdk.isBannerVisible);
	}
}
