package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PushPopupTest extends Host {

	@Test
	public void fetchesThePushAdByIdWithTheStoredValues() {
		server.banners.add(AdServer.banner(121, "banner", "http://api.sdk-server.example:8902/img/121.png", ""));
		server.banners.add(AdServer.banner(122, "page", "", ""));
		initLorraVioSDK();

		Intent push = new Intent(activity, LorraVioPopupActivity.class);
		push.putExtra(LorraVioPopupActivity.PARM_KEY_IS_DEFAULT_NAG, false);
		push.putExtra("ad_id", 122);
		ActivityController<LorraVioPopupActivity> controller = Robolectric.buildActivity(LorraVioPopupActivity.class, push).setup();
		LorraVioPopupActivity popup = controller.get();

		AdServer.Request get = last("ad/get");
		assertEquals("122", get.get("id"));
		assertEquals(String.valueOf(LorraVioSDK.UserID), get.get("user_id"));
		assertEquals("host-app-id", get.get("app_id"));
		assertEquals("host-api-key", get.get("api_key"));
		assertEquals("7", get.get("app_version"));
		assertEquals("477x170", get.get("size"));

		WebView page = find(popup.getWindow().getDecorView(), WebView.class);
		waitFor("page loaded", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("https://developer.adnetwork.example/ad/showAd?user_id=" + LorraVioSDK.UserID
				+ "&app_id=host-app-id&api_key=host-api-key&app_version=7&size=477x170&id=122", shadowOf(page).getLastLoadedUrl());

		// an ad that the server no longer has comes back empty: the popup closes
		popup.finish();
		controller.pause().stop().destroy();
		server.withdrawn.add("123");
		push.putExtra("ad_id", 123);
		LorraVioPopupActivity empty = Robolectric.buildActivity(LorraVioPopupActivity.class, push).setup().get();
		waitFor("popup closed", () -> empty.isFinishing());
	}
}
