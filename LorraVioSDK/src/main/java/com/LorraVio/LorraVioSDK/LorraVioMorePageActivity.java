/*
 * Shows a full-screen list of app banners taken from the shared config's more-app list, and opens
 * an item's link when its row is tapped. For each row the adapter first looks for a PNG saved
 * under the app's files directory for the item id and the current orientation. When none exists,
 * it clears the image and starts a download task. The task scales the picture to the screen's
 * short or long side and saves a copy for each orientation. It shows the picture only if the row
 * still belongs to that item. The list background comes from the config's banner color when that
 * color parses.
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

public class LorraVioMorePageActivity extends Activity {

	public static final String TAG = "lorravio-sdk";

	static final String KEY_DATA = "data";
	static final String KEY_BANNERS = "banners";
	static final String KEY_BGCOLOR = "bg_color";

	static final String KEY_ID = "id";

	static final String KEY_NAG_URL = "url";
	static final String KEY_NAG_LINK = "link";
	static final String KEY_NAG_SOUND = "sound";

	static final String KEY_MOREAPP_IMAGE = "image_url";
	static final String KEY_MOREAPP_LINK = "url";

	private ListView mLVMoreApp;
	private MoreAppInfo mMoreAppInfo;
	private Context mContext;
	private Thread mThread;

	String backgroundColor = "#000000";

	private MoreAppListAdapter mMoreAppListAdapter;

	private class MoreAppListAdapter extends ArrayAdapter<MoreAppItemInfo> {

		/**
		 * Short side of the display in pixels, set once in the constructor; portrait banners are
		 * scaled to it.
		 */
		int displayWidth;
		int displayHeight;

		/**
		 * Takes the image URL and the item id as a decimal string. It hands back an IDBitmap whose
		 * bitmap is null when the URL is malformed, the connection fails or decoding fails.
		 */
		public class downloadPhoto extends
				AsyncTask<String, Void, IDBitmap> {
			private final WeakReference<ImageView> imageViewReference;

			public downloadPhoto(ImageView imageview) {
				imageViewReference = new WeakReference<ImageView>(
						imageview);
			}

			@Override
			protected IDBitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				URL photoURL = null;
				try {
					photoURL = new URL(params[0]);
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
				// getView always passes the id as id + "", so Integer.valueOf parses it back; a
				// null bitmap still reaches onPostExecute, where saveBitmap skips it.
				return new IDBitmap(Integer.valueOf(params[1]), bitmap);
			}

			@Override
			protected void onPostExecute(IDBitmap result) {
				// A cancelled task shows and saves nothing.
				if (isCancelled()) {
					result = null;
				}
				if (result != null && imageViewReference != null) {
					// The weak reference lets the row view be collected; if it was, the result is
					// dropped.
					ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						// The orientation is read when the download finishes, not when it started,
						// so a turn in between decides which width and file names are used.
						int cOrientation = getScreenOrientation();
						if (cOrientation == Configuration.ORIENTATION_LANDSCAPE) {

							// displayWidth and displayHeight were captured once when the adapter
							// was built, as the short and the long side. In landscape the image is
							// scaled to the stored height, and in portrait to the stored width.
							result.bitmap = getResizedBitmap(
									result.bitmap, displayHeight);
							// save raw bitmap
							saveOtherOrientation(result.bitmap, result.id,
									Orientation.PORTRAIT);
							// This write runs on the main thread, while the other orientation is
							// resized and written on a separate thread; the two use different file
							// names.
							saveBitmap(result.bitmap, result.id,
									Orientation.LANDSCAPE);
							// A row reused for another item since keeps that item's banner
							if (Integer.valueOf(result.id).equals(imageView.getTag()))
								imageView.setImageBitmap(result.bitmap);

						} else {
							// Example: on a 1080x1920 screen, a 540x200 download is scaled by
							// 1080/540 = 2.0 to 1080x400 and saved as portrait; the landscape copy
							// is then scaled from that to 1920 wide, about 1920x711.
							result.bitmap = getResizedBitmap(
									result.bitmap, displayWidth);
							// save raw bitmap
							saveOtherOrientation(result.bitmap, result.id,
									Orientation.LANDSCAPE);
							saveBitmap(result.bitmap, result.id,
									Orientation.PORTRAIT);
							if (Integer.valueOf(result.id).equals(imageView.getTag()))
								imageView.setImageBitmap(result.bitmap);
						}
					}
				}
			}
		}

		public MoreAppListAdapter(Context context, int textViewResourceId,
				ArrayList<MoreAppItemInfo> objects) {
			super(context, textViewResourceId, objects);

			// display height & width
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			// Taking min and max makes both fields independent of the orientation at build time:
			// metrics of 1920x1080 or 1080x1920 both give width 1080 and height 1920.
			displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
			displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		}

		/**
		 * Two tags tie a row to its item: the row's tag holds the item for the click listener, and
		 * the image view's tag holds the id that a finishing download must match.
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

			// The image view's tag names the item whose banner it is to show
			ivImageBanner.setTag(moreAppItem.id);

			// Get "Banner" from storage if exist
			Bitmap imageBanner = getPhoto(mContext, moreAppItem.id);
			if (imageBanner == null) {
				// Clearing the image keeps a reused row from showing the previous item's banner
				// while the new one downloads.
				ivImageBanner.setImageBitmap(null);
				downloadPhoto dP = new downloadPhoto(ivImageBanner);
				dP.execute(imgPath, moreAppItem.id + "");
			} else {
				ivImageBanner.setImageBitmap(imageBanner);
			}

			return v;
		}

		private View createLayout() {
			FrameLayout fL = new FrameLayout(LorraVioMorePageActivity.this);
			AbsListView.LayoutParams fLParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			fL.setLayoutParams(fLParams);
			fL.setId(102);

			// Image Banner
			ImageView ivImageBanner = new ImageView(
					LorraVioMorePageActivity.this);
			ivImageBanner.setId(202);

			FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			ivImageBanner.setLayoutParams(imgParams);
			fL.addView(ivImageBanner);
			return fL;
		}

		/**
		 * Reads the file for the current orientation; for example, id 7 in landscape gives
		 * LorraVio/banner7_landscape.png. It returns null when the file is missing or cannot be
		 * decoded, and getView then downloads the banner again.
		 */
		public Bitmap getPhoto(Context context, int id) {
			Bitmap photo = null;
			String orientation = Orientation.PORTRAIT;
			// A square screen counts as portrait here and in onPostExecute.
			if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE)
				orientation = Orientation.LANDSCAPE;
			else
				orientation = Orientation.PORTRAIT;
			try {
				File p = new File(context.getFilesDir(), "LorraVio/banner"
						+ id + "_" + orientation + ".png");
				if (!p.exists()) {
					return photo;
				}
				photo = BitmapFactory.decodeFile(p.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photo;
		}

		/**
		 * Returns 0 after writing banner<id>_<orientation>.png under files/LorraVio, creating that
		 * directory on first use; it returns 1 when there is no bitmap or the write fails.
		 */
		public int saveBitmap(Bitmap bitmap, int id, String orientation) {
			// nothing to save when the download failed
			if (bitmap == null) {
				return 1;
			}
			OutputStream os = null;
			String path = mContext.getFilesDir() + "/LorraVio/";
			File file = new File(path);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			path += "banner" + id + "_" + orientation + ".png";
			try {
				os = new BufferedOutputStream(new FileOutputStream(path));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				// The stream is closed on the failure path too; an error from that close is
				// ignored.
				try {
					if (os != null)
						os.close();
				} catch (IOException closeError) {
				}
				return 1;
			}
			return 0;

		}

		// Create bitmap file for other orientation after downloading 1
		// orientation
		private void saveOtherOrientation(final Bitmap bm, final int id,
				final String orientation) {

			// The resize runs off the main thread; it reads the bitmap passed in and writes only
			// the file for the given orientation.
			new Thread(new Runnable() {
				public void run() {
					Bitmap bmNew = null;
					if (orientation.equals(Orientation.PORTRAIT))
						bmNew = getResizedBitmap(bm, displayWidth);
					else
						bmNew = getResizedBitmap(bm, displayHeight);
					saveBitmap(bmNew, id, orientation);
				}
			}).start();
		}

		// resize bitmap to fit display
		public Bitmap getResizedBitmap(Bitmap bm, double newWidth) {
			if (bm == null)
				return null;

			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = (float) newWidth / width;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleWidth);
			// recreate the new Bitmap

			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			return resizedBitmap;
		}

		/**
		 * Carries the item id back with the bitmap, so onPostExecute can match it against the
		 * image view's tag and name the saved files.
		 */
		class IDBitmap {
			public int id;
			public Bitmap bitmap;

			public IDBitmap(int ID, Bitmap bm) {
				id = ID;
				bitmap = bm;
			}
		}

		/**
		 * Compares the current display's width and height; equal sides give ORIENTATION_SQUARE,
		 * which both callers treat as portrait.
		 */
		public int getScreenOrientation() {
			Display display = getWindowManager().getDefaultDisplay();
			int orientation = Configuration.ORIENTATION_UNDEFINED;
			if (display.getWidth() == display.getHeight()) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				if (display.getWidth() < display.getHeight()) {
					orientation = Configuration.ORIENTATION_PORTRAIT;
				} else {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
			return orientation;
		}

		/**
		 * These strings form the last part of each cached file name.
		 */
		class Orientation {
			public static final String LANDSCAPE = "landscape";
			public static final String PORTRAIT = "portrait";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call super
		super.onCreate(savedInstanceState);

		// The layout must be set first, since initComponents finds the list by id 200.
		setContentView(createLayout());
		// initComponents reads the shared config, which keeps the context it is first made with
		mContext = this;
		// initialize components
		try {
			// When setup fails, finish() closes the activity only after onCreate returns, so
			// onUpdateUI still runs and its own catch logs any further error.
			initComponents();
		} catch (Exception e) {
			Log.e(TAG, "Error initializing more page\n" + e.getMessage());
			finish();
		}
		mThread = new Thread();
		mThread.start();
		// update UI
		try {
			onUpdateUI();
		} catch (Exception e) {
			Log.e(TAG, "Error initializing more page\n" + e.getMessage());
			finish();
		}

	}

	/**
	 * Builds a frame with id 100 holding the list with id 200, both filling the screen.
	 */
	private View createLayout() {
		FrameLayout fL = new FrameLayout(this);
		FrameLayout.LayoutParams fLParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		fL.setLayoutParams(fLParams);
		fL.setId(100);

		// ListView
		ListView lvMoreApp = new ListView(this);
		lvMoreApp.setId(200);

		FrameLayout.LayoutParams lvParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		lvMoreApp.setLayoutParams(lvParams);

		fL.addView(lvMoreApp);
		return fL;
	}

	/**
	 * If the helper thread is still running, it is interrupted and waited for before the activity
	 * goes away.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop thread
		if (mThread != null) {
			if (mThread.isAlive()) {
				mThread.interrupt();
				try {
					mThread.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The list view must exist before this call; the app list is taken by reference from the
	 * shared config, not copied.
	 */
	private void initComponents() {
		mLVMoreApp = (ListView) findViewById(200);
		mLVMoreApp.setOnItemClickListener(mMoreAppItemClickListener);

		mMoreAppInfo = LorraVioConfig.getInstance(mContext).moreAppInfo;
	}

	/**
	 * Without an app list no adapter is set and the list stays empty; rows are built by the
	 * overridden getView rather than from resource id 200.
	 */
	private void onUpdateUI() {
		if (mMoreAppInfo != null && mMoreAppInfo.appList != null) {

			mMoreAppListAdapter = new MoreAppListAdapter(this, 200,
					mMoreAppInfo.appList);
			mLVMoreApp.setAdapter(mMoreAppListAdapter);
		}
		// set background color
		try {
			String color = LorraVioConfig.getInstance(mContext).bannerBGColor;
			// A null or empty color keeps the default background; a string Color.parseColor
			// rejects, such as "#12", throws and is only logged.
			if (color != null && color.length() > 0) {
				int bgColor = Color.parseColor(color);
				mLVMoreApp.setBackgroundColor(bgColor);
			}
		} catch (Exception e) {
			Log.e(TAG, "showMorePage: Cannot parse color");
		}

	}

	private AdapterView.OnItemClickListener mMoreAppItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's tag is the item set in getView; a row without one is ignored.
			MoreAppItemInfo itemInfo = (MoreAppItemInfo) view.getTag();
			if (itemInfo == null) {
				return;
			}
			// go to link of more app item

			Uri uri = Uri.parse(itemInfo.link);

			// ACTION_VIEW with the parsed link lets the system pick an app to open it, such as a
			// browser for an http link.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			startActivity(intent);
		}
	};

}
