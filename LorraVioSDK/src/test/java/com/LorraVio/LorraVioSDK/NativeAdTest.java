package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends Host {

	@Test
	public void loadsTheCachedNativeAdAtItsSize() {
		server.ads.add(AdServer.ad(51, "native", "http://ads-api.example/ads/51.html?v=1", "http://shop.example/51?ref=native&item=5"));
		Map<String, Object> refreshing = AdServer.ad(52, "native", "http://ads-api.example/ads/52.html?v=1", "http://shop.example/52");
		// With refresh_rate 30, ad 52 would reload after 30 s; the end of the test checks that it
		// doesn't once it is off the screen.
		refreshing.put("refresh_rate", 30);
		server.ads.add(refreshing);
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(screen);
		// wide is made in code and square is inflated from the layout, so both ways of creating
		// the view are covered.
		NativeAd wide = LorraVio.getInstance(activity).getNativeAd(activity);
		NativeAd square = (NativeAd) LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier("native_ad", "layout", activity.getPackageName()), screen, false);
		// Robolectric's WebView takes no frame: the test plays the engine's size report
		wide.onSizeChanged(300, 200, 0, 0);
		square.onSizeChanged(200, 200, 0, 0);
		// The size has to be reported before the view is attached, since it decides which ad fits.
		screen.addView(wide, new ViewGroup.LayoutParams(300, 200));
		screen.addView(square);

		initLorraVio(new AdType().nativeAd());
		// wide gets a url load of the cached file; square gets inline data, the wrong-size page.
		waitFor("native ads loaded", () -> shadowOf(wide).getLastLoadedUrl() != null && shadowOf(square).getLastLoadData() != null);
		assertEquals("file://" + activity.getCacheDir() + "/native_51?session_id=" + LorraVio.Session_Id,
				shadowOf(wide).getLastLoadedUrl());
		assertEquals("51", server.received("adViewed").get(0).get("id"));

		wide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Uri redirect = nextStarted().getData();
		assertEquals("/api/v3/redirectURL2", redirect.getPath());
		// the target, with its own query, stays whole inside the redirect's url parameter
		assertEquals("http://shop.example/51?ref=native&item=5", redirect.getQueryParameter("url"));
		assertEquals(LorraVio.Session_Id, redirect.getQueryParameter("session_id"));
		assertEquals("51", redirect.getQueryParameter("ad_id"));

		// a link in the ad that no app opens is dropped, and the app goes on
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that nothing resolves throws. The client
		// must still return true. It is switched off afterwards so later starts aren't checked.
		assertTrue(shadowOf(wide).getWebViewClient().shouldOverrideUrlLoading(wide, "unknown-scheme:ad"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// the next native ad goes to the 1:1 view, which shows the wrong-size page instead
		assertTrue(shadowOf(square).getLastLoadData().data.contains("Wrong size"));
		// Still only ad 51 viewed: the wrong-size page reports no view.
		assertEquals(1, server.received("adViewed").size());

		// a 3:2 view made after that (52 stays cached) asks for it, and loads it
		waitFor("next native ad cached", () -> CacheManager.cachedNative != null);
		NativeAd later = LorraVio.getInstance(activity).getNativeAd(activity);
		// 450x300 is 3:2 like 300x200, so ad 52 fits this view.
		later.onSizeChanged(450, 300, 0, 0);
		screen.addView(later, new ViewGroup.LayoutParams(450, 300));
		waitFor("later native ad loaded", () -> shadowOf(later).getLastLoadedUrl() != null);
		assertEquals("file://" + activity.getCacheDir() + "/native_52?session_id=" + LorraVio.Session_Id,
				shadowOf(later).getLastLoadedUrl());
		waitFor("its adViewed", () -> server.received("adViewed").size() == 2);
		assertEquals("52", last("adViewed").get("id"));

		// taken off the screen before its refresh_rate, it loads nothing more
		shadowOf(later).getWebChromeClient().onProgressChanged(later, 100);
		// Reporting the page fully loaded leads to the next native fetch, which is awaited before
		// the view is removed.
		waitFor("next native ad cached", () -> CacheManager.cachedNative != null);
		screen.removeView(later);
		// This reaches refresh_rate, yet the removed view must still show 52's url.
		advance(30000);
		assertEquals("file://" + activity.getCacheDir() + "/native_52?session_id=" + LorraVio.Session_Id,
				shadowOf(later).getLastLoadedUrl());
	}
}
