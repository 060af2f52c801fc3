/*
 * Shows a full-screen web popup with a Close button in the top-right corner. onCreate reads from
 * the intent whether to show the default nag or a pushed ad, and sets LorraVioSDK's
 * nagScreenShowed flag, which onDestroy clears. Each onResume hides the frame and loads either a
 * banner image URL or an ad page address built from SDK values and the nag id; a pushed ad is
 * first fetched by its ad_id. The frame becomes visible again only when NagViewClient reports that
 * the page has finished loading.
 */
package com.LorraVio.LorraVioSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.LorraVio.LorraVioSDK.webapi.LorravioGetPList;
import com.LorraVio.LorraVioSDK.webapi.ServerCom;

import org.json.JSONObject;

public class LorraVioNagActivity extends Activity {
	/**
	 * Bundle.getBoolean returns false for a missing key, so extras without this key lead to the
	 * pushed-ad path.
	 */
	public static String PARM_KEY_IS_DEFAULT_NAG = "is_default_nag";
	private static String TAG = "lorravio-sdk";
	/**
	 * Works with onResume, which hides the frame, so the popup appears only once the page has
	 * loaded.
	 */
	public class NagViewClient extends WebViewClient {
		@Override  
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mFLNagView.setVisibility(View.VISIBLE);
		}  
	}
	
	private NagViewClient	mNagViewClient;
	private FrameLayout		mFLNagView;
	private WebView			mWVNagView;
	private Button			mBtnClose;
	
	/**
	 * Stays true only when the intent carries no extras at all.
	 */
	private boolean			mIsDefaultNag = true;
	
	private NagInfo mNagInfo;
	@Override  
	public void onCreate(Bundle savedInstanceState)  
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(createLayout());
	    // Gives ServerCom this activity before showPushNagInfo issues its request from onResume.
	    ServerCom.setContext(this);
	    
	    Bundle extra = getIntent().getExtras();
	    if (extra != null)
	    	mIsDefaultNag = extra.getBoolean(PARM_KEY_IS_DEFAULT_NAG);
		LorraVioSDK.getInstance(this).nagScreenShowed = true;
	    initComponents();
	}
	
	private View createLayout() {
		FrameLayout fL = new FrameLayout (LorraVioNagActivity.this);
		fL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		fL.setId(100);
		WebView wvNagView = new WebView (LorraVioNagActivity.this);
		wvNagView.setId(200);
		Button btnClose = new Button (this);
    	FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,
				                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
    	btnClose.setLayoutParams(btnLP);
    	btnClose.setText("Close");
    	btnClose.setTextColor(Color.WHITE);
    	btnClose.setShadowLayer(1f, 1f, 1f, Color.BLACK);
    	btnClose.setBackgroundResource(0);
    	btnClose.setId(300);
		fL.addView (wvNagView);
		fL.addView (btnClose);
		return fL;
	}

    @SuppressLint("SetJavaScriptEnabled")
	private void initComponents() {
    	mFLNagView = (FrameLayout) findViewById(100);
    	mWVNagView = (WebView) findViewById(200);
    	mNagViewClient = new NagViewClient();
    	mWVNagView.setWebViewClient(mNagViewClient);
    	mWVNagView.getSettings().setJavaScriptEnabled(true);
		mWVNagView.setFocusableInTouchMode(true);
		mWVNagView.getSettings().setPluginsEnabled(true);
		mWVNagView.setWebChromeClient(new WebChromeClient());
    	mBtnClose = (Button) findViewById(300);
    	mBtnClose.setOnClickListener(mBtnOnClickListener);
    }
    
    /**
     * Runs on every resume, so the popup reloads each time the activity returns; if there is no
     * default configuration, the activity closes.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	mFLNagView.setVisibility(View.GONE);
    	if (mIsDefaultNag) {
    		mNagInfo = LorraVioSDK.getInstance(this).getDefaultNagConfiguration();
    		if (mNagInfo == null) {
    			Log.e(TAG, "Can't get popup info at nag screen");
    			finish();
    			return;
    		}
        	if (mNagInfo.type.equals("banner")) {
        		mWVNagView.loadUrl(mNagInfo.previewURL);
        	} else 
        		mWVNagView.loadUrl(getURL());
    	} else {
    		showPushNagInfo();
    	}
    	
    }
    
    /**
     * Reads ad_id from the extras and fetches that ad. A parse error leaves info with whatever
     * fields were set before it, and type "banner" loads image_url while any other type loads
     * getURL().
     */
    private void showPushNagInfo() {
    	Bundle extras = getIntent().getExtras();
    	int ad_id = extras.getInt("ad_id");
		ServerCom.getPageAdFromID(ad_id, new ServerCom.RespHandler() {
			public void onSuccess(String response) {
				NagInfo info = new NagInfo();
				try {
					JSONObject root = new JSONObject(response);
					JSONObject data = root.getJSONObject("data");
					JSONObject banner = data.getJSONObject("banner");
		            info.id  = LorravioGetPList.safeGetJsonString(banner, "id");
					info.type = LorravioGetPList.safeGetJsonString(banner, "type");
		            if (info.type.equals("banner")) {
		            	info.previewURL = LorravioGetPList.safeGetJsonString(banner, "image_url");
		            	info.linkURL = LorravioGetPList.safeGetJsonString(banner, "url");
		            } else {
		                if (info.type.equals("page")) {
		                	info.content = LorravioGetPList.safeGetJsonString(banner, "content");
		                }
		            }
				} catch (Exception e) {
					Log.e(TAG, "Improper banner");
					e.printStackTrace();
				}
				if (info != null) {
					mNagInfo = info;
					// If type was never set, equals() throws inside this try, and the catch closes
					// the activity instead of loading.
					try {
						if (mNagInfo.type.equals("banner")) {
							mWVNagView.loadUrl(info.previewURL);
						} else {
							mWVNagView.loadUrl(getURL());
						}
					} catch (Exception e) {
						Log.e(TAG, "Not a valid HTML5/Image Popup");
						finish();
					}
				}
			}
			public void onFailure(String response) {
				Log.e(TAG, "Failure showing ad");
				finish();
			}
			public void onTimeOut() {
				finish();
			}
		});
	}

	/**
	 * Builds the ad page address by appending the SDK's static values and mNagInfo.id as they are,
	 * so mNagInfo must be assigned before this is called.
	 */
	private String getURL() {
		String url = "";
		url += "http://ad-host.example:8902/";
		url += "ad/showAd";
		url += "?user_id=";
		url += LorraVioSDK.UserID;
		url += "&app_id=";
		url += LorraVioSDK.APP_ID;
		url += "&api_key=";
		url += LorraVioSDK.API_KEY;
		url += "&app_version=";
		url += LorraVioSDK.APP_VERSION;
		url += "&size=";
		url += LorraVioSDK.POPUP_SIZE;
		url += "&id=";
		url += mNagInfo.id;
		return url;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the flag that onCreate set.
		LorraVioSDK.getInstance(this).nagScreenShowed = false;
    }
	
	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
