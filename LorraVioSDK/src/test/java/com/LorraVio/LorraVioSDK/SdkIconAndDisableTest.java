package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkIconAndDisableTest extends Host {

	@Test
	public void storesThePushIconAndDisablesUntilEnabled() throws Exception {
		server.banners.add(AdServer.banner(111, "banner", "http://api.sdk-server.example:8902/img/111.png", ""));
		initLorraVioSDK();
		LorraVioSDK sdk = LorraVioSDK.getInstance(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int icon = activity.getResources().getIdentifier("ic_push", "drawable", activity.getPackageName());
		sdk.setPushNotificationIcon("ic_push");
		sdk.setPushNotificationIcon("no_such_icon");
		assertEquals(icon, prefs.getInt(LorraVioSDK.PROPERTY_SMALLICON, 0));

		sdk.disable();
		sdk.showHTML5ImagePopup();
		sdk.showMorePage();
		sdk.endSession();
		Thread.sleep(300);
		waitFor("idle", () -> true);
		assertNull(nextStarted());
		assertEquals(1, server.received().size());

		sdk.enable();
		sdk.showHTML5ImagePopup();
		awaitStarted();
		assertEquals(1, server.received("ad/get").size());
	}
}
