/*
 * Checks the audio path from start to end. Init preloads ad 31's audio, and playAudioAd plays it
 * and reports adViewed. The listener hears completion only after the clip's 3000 ms have run, and
 * then a fetch for the next audio follows.
 */
package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AudioAdTest extends Host {

	@Test
	public void playsTheCachedAudio() throws Exception {
		server.ads.add(AdServer.ad(31, "audio", "http://ads-api.example/ads/31.mp3", ""));
		server.ads.add(AdServer.ad(32, "audio", "http://ads-api.example/ads/32.mp3", ""));
		// Gives ad 31's address a 3000 ms clip, so the shadow player can prepare it and later
		// complete it; ad 32 is only fetched here, never played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("http://ads-api.example/ads/31.mp3")),
				new ShadowMediaPlayer.MediaInfo(3000, 100));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer shadow the SDK creates is collected, so the wait below can see that
		// exactly one player reaches PREPARED.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		initLorraVio(new AdType().audioAd());
		waitFor("audio prepared", () -> {
			advance(50);
			return players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.PREPARED;
		});

		final List<MediaPlayer> completions = new ArrayList<MediaPlayer>();
		LorraVio.getInstance(activity).playAudioAd(mp -> completions.add(mp));
		assertEquals("31", last("adViewed").get("id"));
		// Playing takes the audio out of the cache, and no completion can have come yet because
		// the clip's time has not passed.
		waitFor("audio cleared", () -> CacheManager.cachedAudio == null);
		assertEquals(0, completions.size());

		// 3100 ms passes the 3000 ms clip length, so the player completes and the listener fires
		// once.
		advance(3100);
		waitFor("completion", () -> completions.size() == 1);
		waitFor("next audio", () -> server.received("getAd").size() == 2);
	}
}
