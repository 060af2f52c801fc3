package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PopupPageTest extends Host {

	@Test
	public void opensOnceThePageHasLoaded() {
		server.banners.add(AdServer.banner(92, "page", "", ""));
		initLorraVioSDK();

		LorraVioSDK.getInstance(activity).showHTML5ImagePopup();
		// A page banner is loaded into a WebView held by LorraVioConfig before any screen opens.
		waitFor("page preloading", () -> LorraVioConfig.getInstance(activity).wvPopUp != null);
		WebView page = LorraVioConfig.getInstance(activity).wvPopUp;
		assertEquals("https://developer.ads-server.example/ad/showAd?user_id=" + LorraVioSDK.UserID
				+ "&app_id=host-app-id&api_key=host-api-key&app_version=7&size=477x170&id=92", shadowOf(page).getLastLoadedUrl());
		// Nothing opens while the page is still loading.
		assertNull(nextStarted());

		// Progress 100 is the load end that opens the popup.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		Intent intent = nextStarted();
		LorraVioPopupActivity popup = Robolectric.buildActivity(LorraVioPopupActivity.class, intent).setup().get();
		// The popup hosts that same preloaded WebView, not a new one.
		assertSame(page, find(popup.getWindow().getDecorView(), WebView.class));
		assertEquals(View.VISIBLE, page.getVisibility());
	}
}
