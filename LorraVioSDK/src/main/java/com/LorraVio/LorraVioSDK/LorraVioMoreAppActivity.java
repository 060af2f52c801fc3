/*
 * Shows a full-screen list of promotional banners fetched from a server, and opens a banner's link
 * when it is tapped. onCreate builds the views in code and starts a background thread running
 * run(). The response handler there parses the JSON banner list into mMoreAppInfo.appList, then
 * switches to the UI thread to hide the spinner and attach a fresh adapter. Each row first looks
 * for the banner in a per-id, per-orientation PNG cache under the app's files directory. On a
 * miss, an AsyncTask downloads the image, scales it to the screen, stores it for the current
 * orientation and, on a separate thread, stores a rescaled copy for the other orientation. Views
 * are looked up by the numeric IDs given to them when the layouts are built.
 */
package com.LorraVio.LorraVioSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorraVioMoreAppActivity extends Activity implements Runnable {
	public static final String TAG = "lorravio-sdk";
	/**
	 * Keys for the banner-list reply: data.banners holds the array and data.bg_color the list
	 * background, and each banner entry supplies id, image_url and url.
	 */
	private static final String KEY_DATA 				= "data";
	private static final String KEY_BANNERS				= "banners";
	private static final String KEY_BGCOLOR				= "bg_color";
	private static final String KEY_ID 					= "id";
	private static final String KEY_NAG_URL				= "url";
	private static final String KEY_NAG_LINK 			= "link";
	private static final String KEY_NAG_SOUND 			= "sound";
	private static final String KEY_MOREAPP_IMAGE		= "image_url";
	private static final String KEY_MOREAPP_LINK 		= "url";
	
	/**
	 * Assigned in onCreate only after setContentView and initComponents; the adapter's constructor
	 * and saveBitmap dereference it, so both must run after that point.
	 */
	private	Context			mContext;
	/**
	 * Runs run(); onDestroy interrupts and joins it while it is alive, and a successful parse sets
	 * it to null.
	 */
	private Thread			mThread;
	private ListView 		mLVMoreApp;
	private ProgressBar		mPBLoading;
	private MoreAppInfo 	mMoreAppInfo;
	private MoreAppListAdapter mMoreAppListAdapter;
	/**
	 * Replaced by the bg_color string from the reply and passed to Color.parseColor in onUpdateUI,
	 * so it must be a colour string that method accepts.
	 */
	private String 			backgroundColor = "#000000";
	
	/**
	 * Row adapter; it records the screen's short and long sides once, at construction, and uses
	 * them as target widths when it scales downloaded banners.
	 */
	private class MoreAppListAdapter extends ArrayAdapter<MoreAppItemInfo> {
		int displayWidth;
		int displayHeight;
		
		public MoreAppListAdapter(Context context, int textViewResourceId, ArrayList<MoreAppItemInfo> items) {
			super(context, textViewResourceId, items);
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			DisplayMetrics outMetrics = new DisplayMetrics ();
			display.getMetrics(outMetrics);
			// the short side for portrait, the long side for landscape
			displayWidth = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
			// Example: a 1920x1080 landscape reading gives displayWidth 1080 and displayHeight
			// 1920, the same pair a portrait reading gives.
			displayHeight = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
		}
	
        /**
         * Tags the row with its item, which the click listener reads back, and tags the ImageView
         * with the item id so a download that finishes later can tell whether the row still shows
         * that item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	MoreAppItemInfo moreAppItem = getItem(position);
        	if (v == null) {
				v = createLayout();
			}
			v.setTag(moreAppItem);
        	String imgPath = moreAppItem.imageName;
        	ImageView ivImageBanner = (ImageView) v.findViewById(202);
        	ivImageBanner.setTag(moreAppItem.id);
            
            Bitmap imageBanner = getPhoto(mContext,moreAppItem.id);
            // On a cache miss the image is cleared first, so a recycled row does not keep showing
            // the previous item's banner while the download runs; the task receives the image URL
            // and the id as a string.
            if (imageBanner == null) {
                ivImageBanner.setImageBitmap(null);
                downloadPhoto dP = new downloadPhoto (ivImageBanner);
                dP.execute(imgPath, String.valueOf(moreAppItem.id));
            } else {
                ivImageBanner.setImageBitmap(imageBanner);
            }
		   return v;
        }
	
	/**
	 * Row layout: the ImageView with ID 202, which getView looks up, with a TextView reading "Ad"
	 * added after it so it is drawn over the banner.
	 */
	private View createLayout() {
		FrameLayout fL = new FrameLayout (LorraVioMoreAppActivity.this);
		fL.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		fL.setId(102);
		ImageView ivImageBanner = new ImageView (LorraVioMoreAppActivity.this);
		ivImageBanner.setId(202);
		ivImageBanner.setLayoutParams (new FrameLayout.LayoutParams (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		TextView tvMore = new TextView (mContext);
		tvMore.setText("Ad");
		fL.addView (ivImageBanner);
		fL.addView (tvMore);
		return fL;
	}
	
	/**
	 * Holds the ImageView only weakly, so a pending download does not keep a discarded row in
	 * memory.
	 */
	public class downloadPhoto extends AsyncTask<String, Void, IDBitmap> {
        private final WeakReference<ImageView> imageViewReference;
        public downloadPhoto (ImageView imageview) {
            imageViewReference = new WeakReference<ImageView>(imageview);
        }

        @Override
        protected IDBitmap doInBackground(String... params) {
            URL photoURL = null;
            Bitmap bitmap = null;
            try {
                photoURL = new URL (params[0]);
                InputStream in = photoURL.openConnection().getInputStream();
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
            return new IDBitmap(Integer.valueOf(params[1]),bitmap);
        }
        @Override 
        protected void onPostExecute(IDBitmap result) {
            if (isCancelled()) {
                result = null;
            }
            if (result != null && imageViewReference != null) {
                ImageView imageView = imageViewReference.get();

                if (imageView != null) {
                	int cOrientation = getScreenOrientation();
                    if (cOrientation==Configuration.ORIENTATION_LANDSCAPE) {
                    	result.bitmap = getResizedBitmap(result.bitmap,displayHeight);
	                	saveOtherOrientation(result.bitmap,result.id,Orientation.PORTRAIT);
	                	saveBitmap(result.bitmap,result.id,Orientation.LANDSCAPE);
	                	// a row reused for another item since keeps that item's banner
	                	if (Integer.valueOf(result.id).equals(imageView.getTag()))
	                		imageView.setImageBitmap(result.bitmap);
                    }
                    else {
                    	result.bitmap = getResizedBitmap(result.bitmap,displayWidth);
	                	saveOtherOrientation(result.bitmap,result.id,Orientation.LANDSCAPE);
	                	saveBitmap(result.bitmap,result.id,Orientation.PORTRAIT);
	                	if (Integer.valueOf(result.id).equals(imageView.getTag()))
	                		imageView.setImageBitmap(result.bitmap);
                    }
                }
            }
        }
    }

    /**
     * Reads LorraVio/banner<id>_<orientation>.png from the files directory; for example, id 7 in
     * landscape reads banner7_landscape.png. decodeFile yields null when the file is absent, which
     * makes getView start a download.
     */
    public Bitmap getPhoto(Context context, int id) {
		Bitmap photo = null;
		String orientation = Orientation.PORTRAIT;
		if (getScreenOrientation()==Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Orientation.LANDSCAPE;
        } else {
            orientation = Orientation.PORTRAIT;
        }
		
		try {
			photo = BitmapFactory.decodeFile(new File(context.getFilesDir() , "LorraVio/banner"+id+"_"+orientation+".png").getAbsolutePath());
			return photo;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return null;
	}
	 
	/**
	 * Returns 0 after writing, or 1 when the bitmap is null or the write fails; it creates the
	 * LorraVio directory if needed and overwrites any earlier file for the same id and
	 * orientation.
	 */
	public int saveBitmap(Bitmap bitmap, int id, String orientation) {
		if (bitmap == null) {
			return 1;
		}
		OutputStream os = null;
		String path = mContext.getFilesDir() +"/LorraVio/";
	    File file = new File(path);
		if(!file.isDirectory()){
		    file.mkdirs();
		}
		path = path+"banner"+id+"_"+orientation+".png";
		
		try {
		    os = new BufferedOutputStream(new FileOutputStream(path));
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		    os.flush();
		    os.close();
		}  catch (IOException e) {
			e.printStackTrace();
			try {
				if (os != null) os.close();
			} catch (IOException closeError) {
			}
		    return 1;
		}
		return 0;
    }
	
	/**
	 * Scales and writes the copy for the other orientation on a new thread, keeping that work off
	 * the UI thread; nothing waits for it or reads its result.
	 */
	private void saveOtherOrientation(final Bitmap bm, final int id, final String orientation) {
		Thread thread = new Thread(new Runnable () {
			@Override
			public void run() {
				Bitmap bmNew = getResizedBitmap(bm,(orientation.equals(Orientation.PORTRAIT))?displayWidth:displayHeight);
				saveBitmap(bmNew,id,orientation);
			}
		});
		thread.start();
	}
	
	/**
	 * Scales both axes by newWidth / width, so the aspect ratio is kept. Example: a 600x200 banner
	 * with newWidth 1080 gives a factor of 1.8 and a 1080x360 result.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, double newWidth) {
	    if (bm==null) return null;
		int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;

		// create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleWidth);
		// recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
    class Orientation {
		public static final String PORTRAIT   = "portrait";
		public static final String LANDSCAPE  = "landscape";
	}
	
	/**
	 * Pairs a download's bitmap with its banner id, so onPostExecute can name the cache file and
	 * check the row's tag.
	 */
	class IDBitmap {
		public int id;
		public Bitmap bitmap;
		public IDBitmap(int ID, Bitmap Bitmap) {
			id = ID;
			bitmap = Bitmap;
		}
	}
	
	/**
	 * Compares the default display's width and height: equal gives SQUARE, narrower gives
	 * PORTRAIT, anything else gives LANDSCAPE; callers act on LANDSCAPE only.
	 */
	public int getScreenOrientation() {
	    Display display = getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if(display.getWidth()==display.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    }
	    else { 
	        if(display.getWidth() < display.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT; 
	        }
	        else { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	}

	/**
	 * The order matters: initComponents needs the content view in place, and onUpdateUI runs at
	 * once to apply the default background while the fetch is still in progress.
	 */
	@Override  
	public void onCreate(Bundle savedInstanceState)  
	{  
	    super.onCreate(savedInstanceState);  
	    setContentView(createLayout());
	    initComponents();
	    mContext = this;
		mPBLoading.setVisibility(View.VISIBLE);
		mThread = new Thread(this);
		mThread.start();
		onUpdateUI();
	}
	
	/**
	 * Activity layout: a full-screen ListView with ID 200 and, above it, a centred large spinner
	 * with ID 300.
	 */
	private View createLayout() {
		FrameLayout fL = new FrameLayout (LorraVioMoreAppActivity.this);
		fL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		fL.setId(100);
		ListView lvMoreApp = new ListView (LorraVioMoreAppActivity.this);
		lvMoreApp.setId(200);
		lvMoreApp.setLayoutParams (new FrameLayout.LayoutParams (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		ProgressBar pbLoading = new ProgressBar (this, null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams pbLP = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,
                							FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		pbLoading.setLayoutParams(pbLP);
		pbLoading.setId(300);
		fL.addView (lvMoreApp);
		fL.addView (pbLoading);
		return fL;
	}

	/**
	 * join() blocks the UI thread until run() returns.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException ignore) { }
		}
    }

	/**
	 * findViewById searches the content view, so this must follow setContentView.
	 */
	private void initComponents() {
		mPBLoading 		= (ProgressBar) findViewById(300);
		mLVMoreApp		= (ListView) findViewById(200);
		mLVMoreApp.setOnItemClickListener(mMoreAppItemClickListener);
		mMoreAppInfo = new MoreAppInfo();
	}
	
	/**
	 * Builds a new adapter over appList on each call; getView is overridden, so the resource ID
	 * passed here is not used to build rows.
	 */
	private void onUpdateUI() {
		if (mMoreAppInfo != null && mMoreAppInfo.appList != null) {
			mMoreAppListAdapter = new MoreAppListAdapter(this, 200, mMoreAppInfo.appList);
			mLVMoreApp.setAdapter(mMoreAppListAdapter);
		}
		int bgColor = Color.parseColor(backgroundColor);
		mLVMoreApp.setBackgroundColor(bgColor);
	}

	/**
	 * Runs on mThread. On a timeout it hides the spinner and shows whatever list exists, on
	 * success it parses and posts a UI update, and on failure it closes the activity.
	 */
	public void run() {
		ServerCom.getList(new ServerCom.RespHandler() {
			public void onTimeOut() {
				runOnUiThread(new Runnable() {
					public void run() {
						mPBLoading.setVisibility(View.GONE);
						Log.i(TAG, "showBannerList: Timed out fetching banners");
						onUpdateUI();
					}
				});
			}
			public void onSuccess(String response) {
				// Entries are appended to the existing appList; a missing id becomes -1 and
				// missing strings become "". A missing data or banners key throws, and the catch
				// hands off to onFailure, which closes the activity.
				try {
					JSONObject root = new JSONObject(response);
					JSONObject data = root.getJSONObject(KEY_DATA);
					JSONArray appList = data.getJSONArray (KEY_BANNERS);
					for (int i = 0; i < appList.length(); i++) {
						JSONObject appInfo = appList.getJSONObject(i);
						MoreAppItemInfo itemInfo = new MoreAppItemInfo();
						itemInfo.id = safeGetJsonInt(appInfo, KEY_ID);
						itemInfo.imageName = safeGetJsonString(appInfo, KEY_MOREAPP_IMAGE);
						itemInfo.link = safeGetJsonString(appInfo, KEY_MOREAPP_LINK);
						mMoreAppInfo.appList.add(itemInfo);
					}
					Log.i(TAG, "showBannerList: " + appList.length() + " banners fetched");
					// Written on the handler's thread and read by the onUpdateUI call that is
					// posted right after it.
					backgroundColor = safeGetJsonString(data, KEY_BGCOLOR);
					
					if (mMoreAppInfo == null) {
						finish();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							mPBLoading.setVisibility(View.GONE);
							onUpdateUI();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "showBannerList: Error fetching banners");
					onFailure(response);
					return;
				}
				mThread = null;
			}
			public void onFailure(String response) {
				runOnUiThread(new Runnable() {
					public void run() {
						mPBLoading.setVisibility(View.GONE);
						finish();
						Log.i(TAG, "Error fetching banners");
					}
				});
			}
		});
	}

	/**
	 * Returns "" for a null object or an absent or non-string key; safeGetJsonInt below returns -1
	 * in the same cases.
	 */
	private String safeGetJsonString(JSONObject root, String key) {
		if (root == null)
			return "";
		String value = "";
		try {
			value = root.getString(key);
		} catch (JSONException ignore) { }
		return value;
	}
	
	private int safeGetJsonInt(JSONObject root, String key) {
		if (root == null)
			return -1;
		int value = -1;
		try {
			value = root.getInt(key);
		} catch (JSONException ignore) { }
		return value;
	}
	/**
	 * Reads the item from the row tag set in getView and opens its link with ACTION_VIEW; if the
	 * tag is null, Assert throws AssertionFailedError.
	 */
	private AdapterView.OnItemClickListener mMoreAppItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MoreAppItemInfo itemInfo = (MoreAppItemInfo) view.getTag();
			Assert.assertTrue(itemInfo != null);
			Uri uri = Uri.parse(itemInfo.link);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
}
