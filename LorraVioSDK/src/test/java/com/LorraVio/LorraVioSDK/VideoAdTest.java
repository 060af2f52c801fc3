package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends Host {

	@Test
	public void playsTheCachedVideo() {
		server.ads.add(AdServer.ad(21, "video", "http://ads-api.example/ads/21.mp4", ""));
		server.ads.add(AdServer.ad(22, "video", "http://ads-api.example/ads/22.mp4", ""));
		initLorraVio(new AdType().videoAd());
		waitFor("video cached", () -> CacheManager.cachedVideo != null);

		final List<MediaPlayer> completions = new ArrayList<MediaPlayer>();
		LorraVio.getInstance(activity).playVideoAd(activity, mp -> completions.add(mp));
		Intent intent = nextStarted();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).create().start().resume();
		VideoActivity screen = controller.get();

		ShadowVideoView video = shadowOf(find(screen.getWindow().getDecorView(), VideoView.class));
		assertEquals("http://ads-api.example/ads/21.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		video.getOnPreparedListener().onPrepared(null);
		assertEquals("21", last("adViewed").get("id"));
		waitFor("next video", () -> server.received("getAd").size() == 2);

		video.getOnCompletionListener().onCompletion(null);
		assertEquals(1, completions.size());
		assertTrue(screen.isFinishing());
		// the pause that follows the finish doesn't tell the listener again
		controller.pause();
		assertEquals(1, completions.size());
	}
}
