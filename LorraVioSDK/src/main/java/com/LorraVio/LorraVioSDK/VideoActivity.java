/*
 * Plays one video ad full screen from the "url" extra and finishes when playback completes or
 * fails, or when the screen is left. Once the video is prepared, it hides the spinner, reports a
 * view for the "id" extra and replaces the cached video ad. A "completion_id" other than -1
 * selects a listener in LorraVio.videoCompletionList. Whichever of completion, error or onPause
 * comes first removes and calls that listener, then resets completion_id to -1.
 */
package com.LorraVio.LorraVioSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoActivity extends Activity {
	Context mContext;
	ProgressBar progressBar;
	VideoView video;
	int completion_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		try {
			// getLayout must run first because it assigns the video and progressBar fields used
			// below.
			setContentView(getLayout());
			
			Intent i = getIntent();
			// -1 marks a missing id; a completion_id of -1 means there is no listener to notify.
			final int id = i.getIntExtra("id", -1);
			String url = i.getStringExtra("url");
			completion_id = i.getIntExtra("completion_id", -1);
			
			video.setVideoURI(Uri.parse(url));
			video.start();
			
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					progressBar.setVisibility(View.GONE);
					ServerCom.adViewed(id, null);
					// The ad just shown is cleared from the cache, and a new video ad is requested
					// for the next showing.
					new CacheManager(mContext).clearAd("video");
					LorraVio.getInstance(mContext).cacheAd("video");
				}
			});
			
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(completion_id != -1){
						try {
							LorraVio.getInstance(mContext);
							LorraVio.videoCompletionList.remove(completion_id).onCompletion(mp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// told once: onPause finds no listener left
						completion_id = -1;
					}
					VideoActivity.this.finish();
				}
			});
			
			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if(completion_id != -1){
						try {
							LorraVio.getInstance(mContext);
							LorraVio.videoCompletionList.remove(completion_id).onCompletion(mp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// told once: onPause finds no listener left
						completion_id = -1;
					}
					VideoActivity.this.finish();
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}
	
	@Override
	protected void onPause() {
		try {
			// Leaving the screen counts as the end of playback. The listener gets a null player,
			// and the activity finishes instead of resuming mid-video.
			if(completion_id != -1){
				LorraVio.getInstance(mContext);
				LorraVio.videoCompletionList.remove(completion_id).onCompletion(null);
				completion_id = -1;
			}
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	private View getLayout() {
		try {
			FrameLayout frameLayout = new FrameLayout(mContext);
			frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// ARGB colour: a nearly opaque black behind the video.
			frameLayout.setBackgroundColor(Color.parseColor("#EE000000"));
			
			VideoView videoView = new VideoView(mContext);
			videoView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.CENTER));
			videoView.setZOrderOnTop(true);	
			
			progressBar = new ProgressBar(mContext);
			progressBar.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
			
			video = videoView;
			
			frameLayout.addView(videoView);
			frameLayout.addView(progressBar);
			
			return frameLayout;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		// Reached only after an exception, with the activity already finishing.
		return null;
	}
}
