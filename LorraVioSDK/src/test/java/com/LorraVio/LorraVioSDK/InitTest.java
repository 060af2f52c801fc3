/*
 * Checks both init paths against a server that first refuses and then accepts. LorraVio.init calls
 * onFail and fetches no ad when startup is refused, then registers and preloads an interstitial.
 * LorraVioSDK.init leaves UserID at -1 on refusal, then sends its keys and keeps the returned user
 * id both in default preferences and in UserID.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends Host {

	@Test
	public void lorraVioInitRegistersThenPreloads() {
		server.ads.add(AdServer.ad(11, "interstitial", "http://ads-api.example/ads/11.html?v=1", "http://shop.example/11"));
		server.refused.add("startup");

		Outcome refused = new Outcome();
		LorraVio.getInstance(activity).init(refused, new AdType().interstitialAd());
		waitFor("onFail", () -> refused.failures == 1);
		assertEquals(0, refused.successes);
		// No getAd follows a refused startup, because preloading happens only after registration
		// succeeds.
		assertTrue(server.received("getAd").isEmpty());

		server.refused.clear();
		Outcome accepted = new Outcome();
		LorraVio.getInstance(activity).init(accepted, new AdType().interstitialAd());
		waitFor("onSuccess", () -> accepted.successes == 1);
		AdServer.Request startup = last("startup");
		assertEquals("host-api-key", startup.get("api_key"));
		// Only the token's prefix is checked; the rest is not pinned by the test.
		assertTrue(startup.get("device_token").startsWith("284750191:"));
		assertEquals("interstitial", last("getAd").get("type"));
		// The refused first startup and the accepted one send the same uid, so it stays fixed
		// across init attempts.
		assertEquals(startup.params.get("uid"), server.received("startup").get(0).get("uid"));
	}

	@Test
	public void lorraVioSdkInitReadsPropertiesAndStoresUser() {
		server.refused.add("user/startup");

		Outcome refused = new Outcome();
		LorraVioSDK.getInstance(activity).init(refused);
		waitFor("onFail", () -> refused.failures == 1);
		assertEquals(-1, LorraVioSDK.UserID);

		server.refused.clear();
		Outcome accepted = new Outcome();
		LorraVioSDK.getInstance(activity).init(accepted);
		waitFor("onSuccess", () -> accepted.successes == 1);
		AdServer.Request startup = last("user/startup");
		assertEquals("host-api-key", startup.get("api_key"));
		assertEquals("host-app-id", startup.get("app_id"));
		assertTrue(startup.get("device_token").startsWith("284750191:"));
		int userId = PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", -1);
		// Only checks that the stored id is above 1000 and that the static UserID holds the same
		// value.
		assertTrue(userId > 1000);
		assertEquals(userId, LorraVioSDK.UserID);
	}
}
