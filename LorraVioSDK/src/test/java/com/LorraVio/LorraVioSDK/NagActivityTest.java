/*
 * Checks the older API's popup activity. With no extras it loads the default popup's image address
 * from the banner list. With the default flag off and ad_id 132 it fetches that one ad and loads
 * its showAd page with user, app and size parameters.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class NagActivityTest extends Host {

	@Test
	public void loadsTheDefaultPopupAndAPushAd() {
		server.banners.add(AdServer.banner(131, "banner", "http://api.sdk-server.example:8902/img/131.png", ""));
		server.banners.add(AdServer.banner(132, "page", "", ""));
		initLorraVioSDK();
		LorraVioSDK.getInstance(activity).showHTML5ImagePopup();
		// Only the request to start a screen is awaited; the activity is then built separately
		// from a plain intent.
		awaitStarted();

		LorraVioNagActivity nag = Robolectric.buildActivity(LorraVioNagActivity.class,
				new Intent(activity, LorraVioNagActivity.class)).setup().get();
		WebView view = find(nag.getWindow().getDecorView(), WebView.class);
		assertEquals("http://api.sdk-server.example:8902/img/131.png", shadowOf(view).getLastLoadedUrl());

		Intent push = new Intent(activity, LorraVioNagActivity.class);
		// Turning the default flag off and giving an ad_id makes the activity fetch that ad by id
		// instead of using the default popup.
		push.putExtra(LorraVioNagActivity.PARM_KEY_IS_DEFAULT_NAG, false);
		push.putExtra("ad_id", 132);
		LorraVioNagActivity pushed = Robolectric.buildActivity(LorraVioNagActivity.class, push).setup().get();
		WebView page = find(pushed.getWindow().getDecorView(), WebView.class);
		waitFor("push ad loaded", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("132", last("ad/get").get("id"));
		// The test pins the exact showAd query, order included, with app_version 7 and size
		// 477x170 as the activity builds them.
		assertEquals("http://ad-host.example:8902/ad/showAd?user_id=" + LorraVioSDK.UserID
				+ "&app_id=host-app-id&api_key=host-api-key&app_version=7&size=477x170&id=132", shadowOf(page).getLastLoadedUrl());
	}
}
