/*
 * Shows a full-screen popup ad, driven either by the SDK's default nag configuration or by a push
 * intent carrying an ad id. onCreate builds a frame in code with a hidden image and a close
 * button. Unless the SDK flags a nag as already showing, initComponents then adds a WebView,
 * reusing the config's wvPopUp when one is set. On each resume a "banner" nag shows an image,
 * cached under the app's files directory or downloaded in the background and then saved. Other
 * types show the WebView, which loads the show-ad URL only for push popups.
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
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public class LorraVioPopupActivity extends Activity{
    
    private static String TAG = "lorravio-sdk";
    private static final boolean LogResponses = false;
    private boolean mIsDefaultNag = true;
    public static String PARM_KEY_IS_DEFAULT_NAG = "is_default_nag";

    private FrameLayout mFLNagView;
    private WebView mWVNagView;
    private NagInfo mNagInfo;
    private Button mBtnClose; 
    private Context mContext;
    
    private SharedPreferences prefs;

    
    /**
     * Takes two parameters, the image URL and the ad id as a decimal string; the id travels with
     * the bitmap so onPostExecute can cache it under that id, and the weak reference lets the view
     * be collected if it goes away first.
     */
    public class downloadPhoto extends AsyncTask<String /*url*/, Void, IDBitmap /*bitmap*/> {
    	private final WeakReference<ImageView> imageViewReference;

    	public downloadPhoto(ImageView imageview) {
    		this.imageViewReference = new WeakReference<ImageView>(imageview);
    	}

    	@Override
    	protected IDBitmap doInBackground(String... params) {
    		URL photoURL = null;
    		Bitmap bitmap = null;
    		try{
    			photoURL = new URL(params[0]);
    			InputStream in = photoURL.openConnection().getInputStream();
    			try {
    				bitmap = BitmapFactory.decodeStream(in);
    			} finally {
    				in.close();
    			}
    		
    		} catch(MalformedURLException e) 
    		{
    			e.printStackTrace();
    		}catch(IOException e) 
    		{
    			e.printStackTrace();
    		}
    		
    		// Reached even when the download failed, with bitmap null; a non-numeric id string
    		// throws NumberFormatException here.
    		return new IDBitmap(Integer.valueOf(params[1]).intValue(), bitmap);
    	}

    	@Override
    	protected void onPostExecute(IDBitmap result) {
    		if (isCancelled()) {
    			result = null;
    		}

    		if (result != null && imageViewReference != null) {
    			ImageView imageView = imageViewReference.get();
    			if (imageView != null) {
					// Caches the image as popup<id>.png before showing it; saveBitmap returns at
					// once for a null bitmap.
					saveBitmap(result.bitmap, result.id);
					imageView.setImageBitmap(result.bitmap);
					mFLNagView.setVisibility(View.VISIBLE);
    			}
    		}
    	}

    };
    
    class IDBitmap 
    {
    	public IDBitmap (int ID, Bitmap Bitmap)
    	{
    		id = ID;
			bitmap = Bitmap;
    	}
    	
    	public int id;
    	public Bitmap bitmap;
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(createLayout());

		mContext = this;
		ServerCom.setContext(mContext);
   	  	prefs = PreferenceManager.getDefaultSharedPreferences(mContext); //shared preferences are like a dictionary
 
        Bundle extra = getIntent().getExtras();
        if(extra != null)
        {
        	// getBoolean gives false when the key is absent, so extras without this flag select
        	// the push popup; an intent with no extras keeps the default true.
        	mIsDefaultNag = extra.getBoolean(PARM_KEY_IS_DEFAULT_NAG);
        }

        try{
        	// When a nag is already flagged as showing, the views are not wired up, and
        	// showPopUp's failures on the missing views are caught and logged.
        	if (!LorraVioSDK.getInstance(this).nagScreenShowed)
        	{
        		initComponents();
				
        	}
        }
        catch(Exception e)
        {
        	Log.e(TAG, "Error initializing popup page\n" + e.getMessage());
            finish();
        }
        // Set whether or not initialization succeeded, so another popup created while this one
        // lives skips initComponents.
        LorraVioSDK.getInstance(this).nagScreenShowed = true;
	}
	
	private View createLayout()
	{
		FrameLayout fL = new FrameLayout(this);
		fL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The ids 100, 405 and 300 are how initComponents finds the frame, image and close button
		// again through findViewById.
		fL.setId(100);
		
		// Image
			ImageView ivImage = new ImageView(this);
			FrameLayout.LayoutParams ivLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			ivImage.setLayoutParams(ivLP);
			ivImage.setClickable(true);
			ivImage.setId(405);
			ivImage.setVisibility(View.GONE);
		// Close
			Button btnClose = new Button(this);
			FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
			btnClose.setLayoutParams(btnLP);
			btnClose.setText("Close");
			btnClose.setTextColor(Color.WHITE);
			btnClose.setShadowLayer(1, 1, 1, Color.BLACK);
			btnClose.setBackgroundResource(0);
			btnClose.setId(300);
		
		fL.addView(btnClose);
		// The image is added after the button and so draws above it; initComponents later brings
		// the button back to the front, above the image and the WebView.
		fL.addView(ivImage);

		return fL;
	}
	
	 @SuppressLint("SetJavaScriptEnabled")
	private void initComponents()
	{
		 mFLNagView = (FrameLayout) findViewById(100);
		 // Reuses a WebView prepared in the config singleton; a new one is built and set up here
		 // only when that slot is null.
		 mWVNagView = LorraVioConfig.getInstance(mContext).wvPopUp;
			
		 if(mWVNagView == null)
		 {
			 WebChromeClient wCC = new WebChromeClient (){
			 	public boolean onConsoleMessage (ConsoleMessage cm)
			 	{
			 		// Returning true marks every console message as handled, so page console
			 		// output is dropped.
			 		return true;
			 	}
			 };
			 
			 mWVNagView = new WebView(this);

			 mWVNagView.setWebViewClient(new WebViewClient());
			 mWVNagView.getSettings().setJavaScriptEnabled(true);
			 mWVNagView.setFocusableInTouchMode(true);
			 mWVNagView.getSettings().setPluginsEnabled(true);
			 WebSettings webSettings = mWVNagView.getSettings(); 
			 webSettings.setPluginState(WebSettings.PluginState.ON); 
			 mWVNagView.setWebChromeClient(wCC);
		 	}
			
			// Hidden until showPopUp picks the non-banner branch.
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
	protected void onResume()
	{
		super.onResume();	
		if
		(mIsDefaultNag)
		{
			// Read again on every resume; with no default nag available the activity closes at
			// once.
			mNagInfo = LorraVioSDK.getInstance(this).getDefaultNagConfiguration();

			if(mNagInfo == null)
			{
				Log.e(TAG, "showHTML5ImagePopup: Popup was not fetched");
	            finish();
	            return;
			}
			
			showPopUp();
			
		}
		else
		{
			showPushPopupInfo();
		}
			
	}
	
	private void showPopUp()
	{
		try
		{
			// A null type throws here, and the catch below logs it like any other failure.
			if(mNagInfo.type.equals("banner"))
			{
				 // The id must parse as an int, since loadImage passes it to Integer.parseInt for
				 // the cache lookup.
				 loadImage( mNagInfo.id,mNagInfo.previewURL);
				 ivImage.setVisibility(View.VISIBLE);
				 ivImage.setOnClickListener(this.mImageOnClickListener);
			}
			else
			{
				mWVNagView.setVisibility(View.VISIBLE);

				if(!mIsDefaultNag)
					{
						// For the default nag nothing is loaded here, so the view shows only what
						// a reused wvPopUp already holds.
						mWVNagView.loadUrl( getURL() );
					}

			}
		}
		catch(Exception e){
			Log.e(TAG, "showPopUp: Cannot show the popup", e);
		}
					
	}
	private ImageView ivImage;
	
	private void loadImage(String id, String mURL)
	{
		
		Bitmap imageBanner = getPhoto(mContext, Integer.parseInt(id));
		
		if(imageBanner == null)
		{	
			downloadPhoto dP = new downloadPhoto(ivImage);
			// The id is passed as a string and parsed back to an int in doInBackground.
			dP.execute(mURL, id + "");
		}
		else
		{
			ivImage.setImageBitmap(imageBanner);
		}
		
	}
	
	
	private View.OnClickListener mImageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url  =mNagInfo.linkURL;
			// A missing or empty link makes an image click do nothing.
			if(url == null || url.length() == 0)
				return;
			
			Uri uri = Uri.parse(url);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	private void showPushPopupInfo()
	{		
		mNagInfo = new NagInfo();
		// get data from Bundle
		mNagInfo.id = String.valueOf(this.getIntent().getExtras().getInt("ad_id"));
		mNagInfo.type = "page";
		
		showPopUp();
	}
	
	/**
	 * Builds the show-ad request from stored preferences without URL encoding; with nothing stored
	 * and id "0" the query is ?user_id=-1&app_id=&api_key=&app_version=&size=&id=0.
	 */
	private String getURL() {
	
		String url = "";
		url += "http://ads-server.example/api/";
		url += LorraVioConfig.AD_SHOWAD;
		

		url += ("?user_id=" + prefs.getInt("user_id", -1) );
		url += ("&app_id=" + prefs.getString("app_id", "") );
		url += ("&api_key=" + prefs.getString("api_key", "") );
		url += ("&app_version=" + prefs.getString("app_version", "") );
		url += ("&size=" + prefs.getString("size", "") );
		url += ("&id=" + mNagInfo.id );
		
		return url;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Blanks the WebView on every pause; the next onResume reloads the page only for push
		// popups.
		clearWebView();	
	}
	
	public void clearWebView()
	{
		try{
			if(mWVNagView != null)
		 	{
			 	mWVNagView.loadUrl("");
		 	}
			mWVNagView.setWebChromeClient(null);
		}catch(Exception e){}
		
	}
	
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		try
		{
			// Only a real finish, not a destroy for a configuration change, resets the shared flag
			// and drops the config's WebView, so the next popup initializes again and builds a
			// fresh WebView.
			if(isFinishing())
			{
				LorraVioSDK.getInstance(this).nagScreenShowed = false;
				LorraVioConfig.getInstance(this).wvPopUp = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	 /**
	  * Looks for files/LorraVio/popup<id>.png; a missing file or failed decode yields null, which
	  * makes loadImage start a download.
	  */
	 public Bitmap getPhoto(Context context, int id) 
	 {
		
		 Bitmap photo = null;
		 
		 try
		 {     
			 File p= new File(context.getFilesDir(), "LorraVio/popup" + id + ".png");
			 if (!p.exists()) 
			 {
				 return null;
			 } 
			 photo = BitmapFactory.decodeFile(p.getAbsolutePath());
		 }
		 catch(Exception e){ e.printStackTrace();}
		 return photo;
	 }
	 
	   /**
	    * Writes the bitmap as files/LorraVio/popup<id>.png, creating the folder first; returns 0
	    * on success and 1 for a null bitmap or a write error, and the quality of 100 has no effect
	    * for PNG.
	    */
	   public int saveBitmap  (Bitmap bitmap, int id) {
		   
		   // nothing to save when the download failed
		   if(bitmap == null)
			   return 1;

		   OutputStream os = null;

		   String path = mContext.getFilesDir() + "/LorraVio/";
		   File file = new File(path);
		   
		    if(file.isDirectory() == false)
		    	file.mkdirs();
		    
		    path = path + "popup" + id + ".png";
	    
		    try {
		        os = new BufferedOutputStream(new FileOutputStream(path));
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		        os.flush();
		        os.close();
		        return 0;
		    } catch (IOException e) {
		        e.printStackTrace();
		        try {
		        	if(os != null) os.close();
		        } catch (IOException closeError) {
		        }
		        return 1;
		    }

		}

}
