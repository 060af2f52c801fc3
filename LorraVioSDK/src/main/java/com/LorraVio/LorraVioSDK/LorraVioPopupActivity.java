/*
 * Shows a full-screen popup ad, either as a banner image or as a web page. onCreate builds a frame
 * with a close button and a hidden image. Unless the SDK flag says a popup is already up,
 * initComponents then adds a WebView, reusing the one held by LorraVioConfig when there is one.
 * onResume picks where the ad data comes from: the SDK's default nag configuration, or an ad
 * fetched by id through ServerCom; both paths end in showPopUp. Banner images are read from a PNG
 * cache in the files directory, or else downloaded on a background task and written into that
 * cache.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.LorraVio.LorraVioSDK.webapi.ServerCom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class LorraVioPopupActivity extends Activity {

	private static String TAG = "lorravio-sdk";
	private static final boolean LogResponses = false;

	public static String PARM_KEY_IS_DEFAULT_NAG = "is_default_nag";

	/**
	 * True selects the default nag configuration in onResume; false selects the push path, which
	 * fetches an ad by the "ad_id" extra.
	 */
	private boolean mIsDefaultNag = true;

	private Context mContext;
	private FrameLayout mFLNagView;
	private ImageView ivImage;
	private WebView mWVNagView;

	private Button mBtnClose;

	private NagInfo mNagInfo;

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle saveInstanceState) {

		super.onCreate(saveInstanceState);
		setContentView(createLayout());
		mContext = this;
		ServerCom.setContext(mContext);
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When extras exist but lack this key, getBoolean returns false and the push path is
			// taken; with no extras the field keeps its default of true.
			mIsDefaultNag = extras.getBoolean(PARM_KEY_IS_DEFAULT_NAG);
		}
		try {
			// Setup is skipped while another popup holds the SDK flag, which leaves the view
			// fields unset for the rest of this instance.
			if (!LorraVioSDK.getInstance(this).nagScreenShowed) {
				initComponents();
			}
		} catch (Exception e) {
			Log.e(TAG,
					"Error initializing popup page\n" + e.getMessage());
			this.finish();
		}
		// The flag is set even when setup threw, and it is cleared in onDestroy.
		LorraVioSDK.getInstance(this).nagScreenShowed = true;
	}

	/**
	 * The views get fixed ids (100 for the frame, 300 for the button, 405 for the image) that
	 * initComponents passes to findViewById; the local ivImage here shadows the field, which stays
	 * null until initComponents assigns it.
	 */
	private View createLayout() {

		FrameLayout fL = new FrameLayout(this);
		FrameLayout.LayoutParams fLP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		fL.setLayoutParams(fLP);
		fL.setId(100);

		ImageView ivImage = new ImageView(this);
		FrameLayout.LayoutParams ivLP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		ivImage.setLayoutParams(ivLP);
		ivImage.setClickable(true);
		ivImage.setId(405);
		ivImage.setVisibility(View.GONE);

		Button btnClose = new Button(this);
		FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.TOP);
		btnClose.setLayoutParams(btnLP);
		btnClose.setText("Close");
		btnClose.setTextColor(Color.WHITE);
		btnClose.setShadowLayer(1, 1, 1, Color.BLACK);
		btnClose.setBackgroundResource(0);
		btnClose.setId(300);

		// The button is added before the image, so the image draws over it; initComponents later
		// adds the WebView and calls bringToFront so the button ends up on top of both.
		fL.addView(btnClose);
		fL.addView(ivImage);

		return fL;

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initComponents() {
		mFLNagView = (FrameLayout) findViewById(100);
		// The WebView may be shared through LorraVioConfig. onDestroy clears that reference only
		// when the activity is really finishing.
		mWVNagView = LorraVioConfig.getInstance(mContext).wvPopUp;
		if (mWVNagView == null) {
			// Returning true marks each page console message as handled, so none reach the log.
			WebChromeClient wCC = new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					return true;
				}
			};
			mWVNagView = new WebView(LorraVioPopupActivity.this);
			mWVNagView.setWebViewClient(new WebViewClient());
			mWVNagView.getSettings().setJavaScriptEnabled(true);
			mWVNagView.setFocusableInTouchMode(true);
			mWVNagView.getSettings().setPluginsEnabled(true);
			mWVNagView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWVNagView.setWebChromeClient(wCC);
		}
		// It starts hidden because showPopUp makes it visible only for non-banner ad types.
		mWVNagView.setVisibility(View.GONE);
		mFLNagView.addView(mWVNagView);
		mBtnClose = (Button) findViewById(300);
		mBtnClose.setOnClickListener(mBtnOnClickListener);
		mBtnClose.bringToFront();
		ivImage = (ImageView) findViewById(405);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the foreground, so the popup is set up again each time;
		// a missing default configuration closes the activity at once.
		if (mIsDefaultNag == true) {
			mNagInfo = LorraVioSDK.getInstance(this)
					.getDefaultNagConfiguration();
			if (mNagInfo == null) {
				Log.e(TAG, "showHTML5ImagePopup: Popup was not fetched");
				finish();
				return;
			}
			showPopUp();
		} else {
			// Push popup action
			showPushPopupInfo();
		}
	}

	private void showPopUp() {
		try {

			// Only the type "banner" uses the image view; any other type is shown in the WebView,
			// and only the push path loads a URL into it here.
			if (mNagInfo.type.equals("banner") == true) {
				// Banner
				loadImage(mNagInfo.id, mNagInfo.previewURL);
				ivImage.setVisibility(View.VISIBLE);
				ivImage.setOnClickListener(mImageOnClickListener);
			} else {
				mWVNagView.setVisibility(View.VISIBLE);
				if (mIsDefaultNag == false) {
					mWVNagView.loadUrl(getURL());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "showPopUp: Cannot show the popup", e);
		}

	}

	private void loadImage(String id, String url) {
		// A non-numeric id makes parseInt throw, which lands in showPopUp's catch. Example: id
		// "12" looks for popup12.png; if it is absent, the task downloads the URL and later caches
		// it under the same id.
		Bitmap imageBanner = getPhoto(mContext, Integer.parseInt(id));
		if (imageBanner == null) {
			downloadPhoto dP = new downloadPhoto(ivImage);
			dP.execute(url, id + "");
		} else {
			ivImage.setImageBitmap(imageBanner);
		}
	}

	/**
	 * Reads the cache file written by saveBitmap, <files dir>/LorraVio/popup<id>.png. Returns
	 * null when it is absent or cannot be decoded.
	 */
	public Bitmap getPhoto(Context context, int id) {
		Bitmap photo = null;

		try {
			File p = new File(context.getFilesDir(), "LorraVio" + "/"
					+ "popup" + id + ".png");
			if (!p.exists()) {
				photo = null;
			} else {

				photo = BitmapFactory.decodeFile(p.getAbsolutePath());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return photo;

	}

	class IDBitmap {
		public int id;
		public Bitmap bitmap = null;

		public IDBitmap(int ID, Bitmap Bitmap) {
			this.id = ID;
			this.bitmap = Bitmap;
		}

	}

	/**
	 * params[0] is the image URL and params[1] the id as text. The weak reference lets the image
	 * view be collected if the activity goes away before the download ends.
	 */
	public class downloadPhoto extends AsyncTask<String, Void, IDBitmap> {

		private final WeakReference<ImageView> imageViewReference;

		public downloadPhoto(ImageView imageview) {
			imageViewReference = new WeakReference<ImageView>(imageview);

		}

		@Override
		protected IDBitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			URL url = null;
			try {
				url = new URL(params[0]);
				InputStream in = url.openConnection().getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A failed download still returns a result, with a null bitmap; onPostExecute then
			// saves nothing and sets an empty image.
			return new IDBitmap(Integer.valueOf(params[1]), bitmap);
		}

		@Override
		protected void onPostExecute(IDBitmap result) {

			if (isCancelled()) {
				result = null;
			}

			if (result != null && imageViewReference != null) {
				ImageView imageview = imageViewReference.get();
				if (imageview != null) {
					saveBitmap(result.bitmap, result.id);
					imageview.setImageBitmap(result.bitmap);
					// The whole frame is made visible only once a downloaded image has been
					// applied.
					mFLNagView.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * Returns 0 when the PNG was written and 1 when there was no bitmap or writing failed. The
	 * path matches the one getPhoto reads, so a saved banner is found on the next showing.
	 */
	public int saveBitmap(Bitmap bitmap, int id) {

		// Nothing to store when the download failed
		if (bitmap == null) {
			return 1;
		}

		OutputStream os = null;
		String path = mContext.getFilesDir() + "/" + "LorraVio" + "/";
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}

		path = path + "popup" + id + ".png";

		try {
			os = new BufferedOutputStream(new FileOutputStream(path));
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (os != null)
					os.close();
			} catch (IOException closeError) {
			}
			return 1;
		}

		return 0;

	}

	private View.OnClickListener mImageOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String url = mNagInfo.linkURL;
			// A banner with no link does nothing when tapped; otherwise the link goes to whatever
			// app handles ACTION_VIEW for it.
			if (url == null || url.length() == 0) {
				return;
			}
			Uri uri = Uri.parse(url);
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					uri);
			startActivity(intent);

		}
	};

	private void showPushPopupInfo() {

		Bundle extras = getIntent().getExtras();
		// extras is non-null here because mIsDefaultNag is only false when extras were present; a
		// missing "ad_id" reads as 0.
		final int ad_id = extras.getInt("ad_id");
		ServerCom.getPageAdFromID(ad_id, new ServerCom.RespHandler() {
			@Override
			public void onTimeOut() {
				Log.e(TAG, "pushNotificationAd: Timeout");
				LorraVioPopupActivity.this.finish();
			}

			@Override
			public void onSuccess(String response) {
				NagInfo info = new NagInfo();

				try {
					// The response is expected to look like {"data":{"banner":{...}}}; a missing
					// key makes getJSONObject throw, and that is handled by the catch below.
					JSONObject rootJSON = new JSONObject(response);
					JSONObject dataJSON = rootJSON.getJSONObject("data");
					JSONObject bannerJSON = dataJSON.getJSONObject("banner");
					if (bannerJSON == null || bannerJSON.length() == 0) {
						Log.i(TAG,
								"pushNotificationAd: No page ad is available");
						info = null;
						LorraVioPopupActivity.this.finish();
					} else {
						info.id = LorraVioConfig.safeGetJsonString(bannerJSON,
								"id");
						info.type = LorraVioConfig.safeGetJsonString(
								bannerJSON, "type");
						// "banner" ads read image_url and url, "page" ads read content, and any
						// other type keeps only id and type.
						if (info.type.equals("banner")) {
							info.previewURL = 
									LorraVioConfig.safeGetJsonString(bannerJSON, "image_url");
							info.linkURL = 
									LorraVioConfig.safeGetJsonString(bannerJSON, "url");
						} else if (info.type.equals("page")) {
							info.content = LorraVioConfig.safeGetJsonString(
									bannerJSON, "content");
						}
						Log.i(TAG,
								"pushNotificationAd: Page ad (id=" + info.id
										+ ") fetched");
					}
				} catch (Exception e) {
					Log.e(TAG,
							"pushNotificationAd: Improper page ad or no page ads are available");
					info = null;
					LorraVioPopupActivity.this.finish();
				}
				// info is null once the activity finishes, so nothing is shown then.
				if (info != null) {
					mNagInfo = info;
					showPopUp();
				}
			}

			@Override
			public void onFailure(String response) {
				Log.e(TAG, "pushNotificationAd: Failure showing ad");
				LorraVioPopupActivity.this.finish();
			}
		});
	}

	/**
	 * Unset preferences fall back to -1 for user_id and to empty strings for the rest. Example:
	 * user_id 7 and ad id "12" give "...?user_id=7&app_id=...&id=12".
	 */
	private String getURL() {
		String url = "";
		url += "https://developer.adnetwork.example/";
		url += "ad/showAd";
		url += "?user_id=";
		url += prefs.getInt("user_id", -1);
		url += "&app_id=";
		url += prefs.getString("app_id", "");
		url += "&api_key=";
		url += prefs.getString("api_key", "");
		url += "&app_version=";
		url += prefs.getString("app_version", "");
		url += "&size=";
		url += prefs.getString("size", "");
		url += "&id=";
		url += mNagInfo.id;
		return url;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the foreground drops the page that was loaded; onResume shows the popup again
		// when the user comes back.
		clearWebView();
	}

	public void clearWebView() {
		try {
			// Any exception while clearing is swallowed, so onPause never fails because of the
			// WebView.
			if (mWVNagView != null) {
				mWVNagView.loadUrl("");
			}
			mWVNagView.setWebChromeClient(null);
		} catch (Exception e) {

		}
	}

	/**
	 * Back closes the popup the same way the close button does, and onDestroy then resets the SDK
	 * flag.
	 */
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The flag is reset on every destroy, so a recreated or later popup can set itself up
			// again; the shared WebView is let go only when the activity is really closing.
			LorraVioSDK.getInstance(this).nagScreenShowed = false;
			if (isFinishing()) {
				LorraVioConfig.getInstance(this).wvPopUp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
