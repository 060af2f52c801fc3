/*
 * A popup window whose content is a Banner, optionally with a small "x" close control in the
 * bottom-left corner. The control starts invisible, and the banner's loaded listener reveals it
 * once the page reports a successful load, so it only appears after an ad has shown. dismiss
 * detaches and unloads the banner before closing the window.
 */
package com.LorraVio.LorraVioSDK;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

class BannerPopUp extends PopupWindow {
	private boolean closeable = false;
	private TextView btnClose;
	
	private Banner banner;
	
	public BannerPopUp(Activity activity, boolean closeable) {
		this.closeable = closeable;
		// createLayout must run before the listener registration below, because it is what creates
		// the banner.
		setContentView(createLayout(activity));
		
		banner.registerLoadedListener(new Banner.loadedListener() {
			
			@Override
			public void hasLoaded(boolean status) {
				if(btnClose != null && status) {
					btnClose.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private View createLayout(Activity activity) {
		FrameLayout layout = new FrameLayout(activity);
		
		banner = new Banner(activity);
		FrameLayout.LayoutParams bannerLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		banner.setLayoutParams(bannerLayout);
		banner.setBackgroundColor(Color.TRANSPARENT);
		layout.addView(banner);
		
		if(closeable) {
			// The field is assigned only at the end of this block, so it stays null when closeable
			// is false and the listener then does nothing.
			final TextView btnClose = new TextView(activity);
			FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
			btnLP.setMargins(5, 0, 0, 5);
			btnClose.setLayoutParams(btnLP);
			btnClose.setText("x");
			btnClose.setTypeface(null, Typeface.BOLD);
			btnClose.setTextSize(13);
			btnClose.setTextColor(Color.BLACK);
			btnClose.setShadowLayer(1, 1, 1, Color.BLACK);
			btnClose.setBackgroundResource(0);
			btnClose.setClickable(true);
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			btnClose.setVisibility(View.INVISIBLE);
			btnClose.setId(300);
			
			this.btnClose = btnClose;
			layout.addView(btnClose);
		}
		
		return layout;
	}
	
	public void dismiss() {
		try {
			// banner is nulled after unloading, so a repeat dismiss skips straight to closing the
			// window; any exception here is swallowed.
			if(banner != null) {
				((FrameLayout) banner.getParent()).removeView(banner);
				banner.unload();
			}
			banner = null;
			super.dismiss();
		} catch(Exception e) {}
	}
}
