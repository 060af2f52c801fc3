package com.LorraVio.LorraVioSDK;

import static com.LorraVio.LorraVioSDK.PushTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PushAdTest extends Host {

	@Test
	public void adPushOpensTheAdById() throws Exception {
		server.ads.add(AdServer.ad(81, "interstitial", "http://ads-api.example/ads/81.html?v=1", ""));
		initLorraVio(new AdType());
		LorraVio.getInstance(activity).setPushNotificationIcon("ic_push");

		// A push of type ad naming ad 81, with its message and push id.
		List<Notification> posted = deliver("sdk", "true", "type", "ad", "ad_id", "81", "msg", "A new level", "push_id", "p-9");
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("A new level", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Host App", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The icon is the drawable named in setPushNotificationIcon.
		assertEquals(activity.getResources().getIdentifier("ic_push", "drawable", activity.getPackageName()), notification.icon);

		// Tapping the notification reports pushViewed with the push id and opens the interstitial
		// for that ad.
		notification.contentIntent.send();
		Intent open = nextStarted();
		assertEquals("p-9", last("pushViewed").get("push_id"));
		assertEquals(Interstitial.class.getName(), open.getComponent().getClassName());
		assertEquals(81, open.getIntExtra("ad_id", 0));
		// isARandomAd false: this screen shows the named ad, not the cached one.
		assertFalse(open.getBooleanExtra(Interstitial.isARandomAd, true));

		Interstitial interstitial = Robolectric.buildActivity(Interstitial.class, open).setup().get();
		// The pushed ad is fetched by id when the screen opens, and its page is loaded from the
		// network with sdk=25 added, not from the cache.
		assertEquals("81", last("getAd").get("id"));
		WebView page = find(interstitial.getWindow().getDecorView(), WebView.class);
		waitFor("ad page loaded", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://ads-api.example/ads/81.html?v=1&sdk=25", shadowOf(page).getLastLoadedUrl());
	}
}
