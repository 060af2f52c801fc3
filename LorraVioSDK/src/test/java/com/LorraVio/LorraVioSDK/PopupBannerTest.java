package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PopupBannerTest extends Host {

	@Test
	public void showsTheBannerImageAndCachesIt() {
		server.banners.add(AdServer.banner(91, "banner", "http://api.sdk-server.example:8902/img/91.png", "http://shop.example/91"));
		initLorraVioSDK();
		LorraVioSDK sdk = LorraVioSDK.getInstance(activity);

		sdk.showHTML5ImagePopup();
		Intent intent = awaitStarted();
		// Popup ads are requested at 477x170.
		assertEquals("477x170", last("ad/get").get("size"));
		assertEquals(LorraVioPopupActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<LorraVioPopupActivity> popup = Robolectric.buildActivity(LorraVioPopupActivity.class, intent).setup();
		File cached = new File(activity.getFilesDir(), "LorraVio/popup91.png");
		// The image is saved as filesDir/LorraVio/popup<id>.png.
		waitFor("image cached", () -> cached.length() > 0);
		ImageView image = (ImageView) popup.get().findViewById(405);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());

		// a second call while the popup shows does nothing
		sdk.showHTML5ImagePopup();
		waitFor("idle", () -> true);
		// Still one ad/get: the call made while the popup shows sent nothing.
		assertEquals(1, server.received("ad/get").size());

		image.performClick();
		assertEquals("http://shop.example/91", nextStarted().getDataString());
		popup.get().findViewById(300).performClick();
		assertTrue(popup.get().isFinishing());
		// Taken through destroy before the next call, since a call while a popup shows does
		// nothing.
		popup.pause().stop().destroy();

		// next time the image is read from the cache; back closes the popup
		sdk.showHTML5ImagePopup();
		ActivityController<LorraVioPopupActivity> again = Robolectric.buildActivity(LorraVioPopupActivity.class, awaitStarted()).setup();
		assertNotNull(((ImageView) again.get().findViewById(405)).getDrawable());
		// Still one image download: the second popup read the cached file.
		assertEquals(1, server.received("img/91.png").size());
		again.get().onBackPressed();
		assertTrue(again.get().isFinishing());
	}
}
