package com.example.host;

import android.app.Activity;

import com.LorraVio.LorraVioSDK.LorraVio;

/** A screen of the host app: it forwards onResume and onPause to the SDK, as the SDK expects. */
public class AppActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		LorraVio.getInstance(this).onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LorraVio.getInstance(this).onPause();
	}
}
