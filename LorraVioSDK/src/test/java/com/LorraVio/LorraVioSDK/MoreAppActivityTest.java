/*
 * Checks the more-apps list of the older API. After LorraVioSDK init, the activity asks for the
 * list with the user id, shows both banners, downloads their images and opens an item's link when
 * it is clicked.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmap decoding: a missing cache file gives no bitmap
public class MoreAppActivityTest extends Host {

	@Test
	public void listsTheBannersAndOpensTheirLinks() {
		server.moreApps.add(AdServer.banner(141, "banner", "http://api.sdk-server.example:8902/img/141.png", "http://shop.example/141"));
		server.moreApps.add(AdServer.banner(142, "banner", "http://api.sdk-server.example:8902/img/142.png", "http://shop.example/142"));
		initLorraVioSDK();

		LorraVioMoreAppActivity more = Robolectric.buildActivity(LorraVioMoreAppActivity.class,
				new Intent(activity, LorraVioMoreAppActivity.class)).setup().get();
		ListView list = find(more.getWindow().getDecorView(), ListView.class);
		waitFor("list filled", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(String.valueOf(LorraVioSDK.UserID), last("ad/getlist").get("user_id"));
		// populateItems makes the ListView build its rows, which is what starts each row's image
		// download.
		shadowOf(list).populateItems();
		waitFor("images downloaded", () -> server.received("img/142.png").size() == 1);

		// Row 0 is ad 141, so its click starts a view of 141's link.
		shadowOf(list).performItemClick(0);
		assertEquals("http://shop.example/141", nextStarted().getDataString());
	}
}
