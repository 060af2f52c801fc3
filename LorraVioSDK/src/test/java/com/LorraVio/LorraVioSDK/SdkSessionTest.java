package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest extends Host {

	@Test
	public void endSessionSendsItsDurationInSeconds() throws Exception {
		long before = System.currentTimeMillis();
		initLorraVioSDK();
		Thread.sleep(2100);
		LorraVioSDK.getInstance(activity).endSession();
		long seconds = (System.currentTimeMillis() - before) / 1000;

		AdServer.Request session = last("user/session");
		long duration = Long.parseLong(session.get("duration"));
		assertTrue(duration >= 2 && duration <= seconds);
		assertEquals(String.valueOf(LorraVioSDK.UserID), session.get("user_id"));
		assertEquals("host-app-id", session.get("app_id"));
	}
}
