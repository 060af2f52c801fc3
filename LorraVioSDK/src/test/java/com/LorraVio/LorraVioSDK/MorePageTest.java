/*
 * Checks the more page. Before init has a user id, showMorePage opens nothing and asks for no
 * list. After init it fetches the list and opens the page with the server's background colour, and
 * each row caches a portrait and a landscape image whose widths fit the screen's short and long
 * sides. A row bound to another item before its download finishes must end up showing that other
 * item.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: their sizes and colours
public class MorePageTest extends Host {

	@Test
	@Config(qualifiers = "w470dp-h320dp-land")
	public void listsTheBannersAndOpensTheirLinks() throws Exception {
		server.moreApps.add(AdServer.banner(101, "banner", "http://api.sdk-server.example:8902/img/101.png", "http://shop.example/101"));
		server.moreApps.add(AdServer.banner(102, "banner", "http://api.sdk-server.example:8902/img/102.png", "http://shop.example/102"));
		server.bgColor = "#336699";
		LorraVioSDK sdk = LorraVioSDK.getInstance(activity);

		// before init has a user id, nothing opens
		sdk.showMorePage();
		// Gives any background work the early call might start time to act before checking that
		// nothing opened and no list was requested.
		Thread.sleep(300);
		assertNull(nextStarted());
		assertTrue(server.received("ad/getlist").isEmpty());

		initLorraVioSDK();
		sdk.showMorePage();
		Intent intent = awaitStarted();
		assertEquals(String.valueOf(LorraVioSDK.UserID), last("ad/getlist").get("user_id"));
		LorraVioMorePageActivity page = Robolectric.buildActivity(LorraVioMorePageActivity.class, intent).setup().get();
		ListView list = find(page.getWindow().getDecorView(), ListView.class);
		assertEquals(Color.parseColor("#336699"), ((ColorDrawable) list.getBackground()).getColor());
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());

		File portrait = new File(activity.getFilesDir(), "LorraVio/banner102_portrait.png");
		File landscape = new File(activity.getFilesDir(), "LorraVio/banner102_landscape.png");
		File other = new File(activity.getFilesDir(), "LorraVio/banner101_portrait.png");
		waitFor("images cached", () -> portrait.length() > 0 && landscape.length() > 0 && other.length() > 0);
		// 202 is the id of the image view inside a row.
		ImageView row = (ImageView) list.getChildAt(1).findViewById(202);
		assertNotNull(row.getDrawable());
		// opened in landscape: the landscape copy fits the long side, the portrait one the short side
		assertEquals(470, BitmapFactory.decodeFile(landscape.getPath()).getWidth());
		assertEquals(320, BitmapFactory.decodeFile(portrait.getPath()).getWidth());

		shadowOf(list).performItemClick(1);
		assertEquals("http://shop.example/102", nextStarted().getDataString());

		// a row bound again to another item before its download ends shows that other item
		assertTrue(landscape.delete());
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) list.getAdapter();
		// The same row view is bound to item 1 (ad 102) and then at once to item 0 (ad 101), while
		// 102's download is still running.
		adapter.getView(1, list.getChildAt(1), list);
		adapter.getView(0, list.getChildAt(1), list);
		waitFor("download done", () -> landscape.length() > 0);
		// Ad 101's colour as the test computes it is opaque alpha over the low 24 bits of its
		// image path's hashCode; the row must show this and not 102's image.
		int colour101 = 0xff000000 | ("/img/101.png".hashCode() & 0xffffff);
		assertEquals(colour101, ((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(0, 0));
	}
}
