/*
 * Runs HostActivity against its own AdServer instead of the Host base class. It waits until the
 * app asks for two ad screens, starts each one, and waits for the popup's image to be fetched. It
 * then prints the session id, user id, each screen's ad and every request the server received; the
 * only assertion is that two screens opened.
 */
package com.LorraVio.LorraVioSDK;

import static com.LorraVio.LorraVioSDK.Host.nextStarted;
import static com.LorraVio.LorraVioSDK.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.example.host.HostActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdServer;

/** Runs the example (HostActivity) against the ad-server stand-in and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

	@Test
	public void runsTheExampleApp() throws Exception {
		AdServer server = AdServer.start();
		// The finally stops the server even when a wait times out, since this class has no @After
		// to do it.
		try {
			server.ads.add(AdServer.ad(1, "interstitial", "http://ads-api.example/ads/1.html?v=1", "http://shop.example/1"));
			server.ads.add(AdServer.ad(2, "banner", "http://ads-api.example/ads/2.html?v=1", ""));
			server.banners.add(AdServer.banner(3, "banner", "http://api.sdk-server.example:8902/img/3.png", "http://shop.example/3"));

			Robolectric.buildActivity(HostActivity.class).setup();
			List<Intent> screens = new ArrayList<Intent>();
			// nextStarted gives each started Intent once and null when none is pending, so the
			// loop gathers intents as they come until two are in hand.
			waitFor("the app's ad screens", () -> {
				Intent next = nextStarted();
				if (next != null)
					screens.add(next);
				return screens.size() == 2;
			});
			for (Intent screen : screens)
				Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup();
			waitFor("the popup's image", () -> server.received("img/3.png").size() == 1);

			System.out.println("v3 session id: " + LorraVio.Session_Id);
			System.out.println("older API user id: " + LorraVioSDK.UserID);
			// A screen with no id extra is printed with the ad id of the older API's default
			// popup, from getDefaultNagConfiguration.
			for (Intent screen : screens)
				System.out.println("screen opened: " + screen.getComponent().getShortClassName()
						+ (screen.hasExtra("id") ? ", ad " + screen.getIntExtra("id", -1)
								: ", ad " + LorraVioSDK.getInstance(null).getDefaultNagConfiguration().id));
			System.out.println("requests the servers received:");
			for (AdServer.Request request : server.received())
				System.out.println("  " + request.port + " " + request);
			assertEquals(2, screens.size());
		} finally {
			server.stop();
		}
	}
}
