/*
 * Keeps the latest ad of each kind in static slots and mirrors interstitial, banner and native
 * pages into files in the app cache directory. saveAd fills a slot and, when no file exists yet,
 * downloads the page on a new thread and writes it to the cache file. A failed download empties
 * the slot again. Readers take an ad with getAdProperties and getAdFile and consume it with
 * clearAd. Files are named type_id and must resolve inside the cache directory before they are
 * used.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

class CacheManager {
	private static final String TAG = "lorravio-sdk";
	
	public static final boolean debug = false;
	
	private SharedPreferences prefs;
	
	/**
	 * Static, so every CacheManager instance reads and writes the same slots; each slot holds at
	 * most one ad, and a later save overwrites it.
	 */
	public static Ad cachedInterstitial;
	public static Ad cachedBanner;
	public static Ad cachedNative;
	public static Ad cachedAudio;
	public static Ad cachedVideo;
	/**
	 * Set by each constructor; as a static field it reflects the context of the most recently
	 * built instance.
	 */
	public static File cacheDir;
	
	Context context;
	
	public CacheManager(Context context) {
		this.context = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		cacheDir = context.getCacheDir();
	}
	
	public void saveAd(AdProperties info) {
		Ad ad = new Ad();
		ad.info = info;

		// The name comes from server data, e.g. banner_42; a type holding path segments such as
		// "../x" resolves outside the directory and is rejected.
		File filePath = new File(cacheDir, ad.info.type + "_" + ad.info.id);
		if(!isInsideDir(cacheDir, filePath)) {
			Log.e(TAG, "saveAd: Invalid ad type");
			return;
		}
		ad.filePath = filePath.getAbsolutePath();
		
		// A type that matches none of the keys fills no slot but can still start a download.
		if(ad.info.type.equals(AdInfo.KEY_INTERSTITIAL)) cachedInterstitial = ad;
		else if(ad.info.type.equals(AdInfo.KEY_BANNER)) cachedBanner = ad;
		else if(ad.info.type.equals(AdInfo.KEY_NATIVE_AD)) cachedNative = ad;
		else if(ad.info.type.equals(AdInfo.KEY_AUDIO)) cachedAudio = ad;
		else if(ad.info.type.equals(AdInfo.KEY_VIDEO)) cachedVideo = ad;
		
		// cached first, so that a failed download finds its ad to drop
    	if(!filePath.exists() && !ad.info.type.equals(AdInfo.KEY_AUDIO) && !ad.info.type.equals(AdInfo.KEY_VIDEO)) {
    		// An existing file from an earlier save with the same type and id is reused without
    		// downloading; audio and video pages are never downloaded here.
    		downloadPage(ad);
    	}
	}
	
	public String getAdFile(String ad_type) {
		if(ad_type.equals(AdInfo.KEY_INTERSTITIAL)) {
			if(cachedInterstitial != null) {
				return "file://" + cachedInterstitial.filePath + "?" + AdInfo.addSessionID(prefs);
			} else {
				return "";
			}
		} else if(ad_type.equals(AdInfo.KEY_BANNER)) {
			if(cachedBanner != null) {
				return "file://" + cachedBanner.filePath + "?" + AdInfo.addSessionID(prefs);
			} else {
				return "";
			}
		} else if(ad_type.equals(AdInfo.KEY_NATIVE_AD)) {
			if(cachedNative != null) {
				return "file://" + cachedNative.filePath + "?" + AdInfo.addSessionID(prefs);
			} else {
				return "";
			}
		} else {
			// Audio, video and unknown kinds return null, unlike the empty string returned for an
			// empty slot.
			return null;
		}
	}
	
	/**
	 * Reads without removing; callers empty the slot with clearAd.
	 */
	public AdProperties getAdProperties(String ad_type) {
		if(ad_type.equals(AdInfo.KEY_INTERSTITIAL)) {
			if(cachedInterstitial != null) {
				return cachedInterstitial.info;
			} else {
				return null;
			}
		} else if(ad_type.equals(AdInfo.KEY_BANNER)) {
			if(cachedBanner != null) {
				return cachedBanner.info;
			} else {
				return null;
			}
		} else if(ad_type.equals(AdInfo.KEY_NATIVE_AD)) {
			if(cachedNative != null) {
				return cachedNative.info;
			} else {
				return null;
			}
		} else if(ad_type.equals(AdInfo.KEY_AUDIO)) {
			if(cachedAudio != null) {
				return cachedAudio.info;
			} else {
				return null;
			}
		} else if(ad_type.equals(AdInfo.KEY_VIDEO)) {
			if(cachedVideo != null) {
				return cachedVideo.info;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public void clearAd(String ad_type) {
		if(ad_type.equals(AdInfo.KEY_INTERSTITIAL)) {
			cachedInterstitial = null;
		} else if(ad_type.equals(AdInfo.KEY_BANNER)) {
			cachedBanner = null;
		} else if(ad_type.equals(AdInfo.KEY_NATIVE_AD)) {
			cachedNative = null;
		} else if(ad_type.equals(AdInfo.KEY_AUDIO)) {
			cachedAudio = null;
		} else if(ad_type.equals(AdInfo.KEY_VIDEO)) {
			cachedVideo = null;
		}
	}
	
	public void clearAllAds() {
		cachedInterstitial = null;
		cachedBanner = null;
		cachedNative = null;
		cachedAudio = null;
		cachedVideo = null;
	}
	
	private void downloadPage(final Ad ad) {
		new Thread(new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				InputStream is = null;
				String page = "";
				boolean downloaded = false;
				
				if(ad.info.type.equals(AdInfo.KEY_INTERSTITIAL)) {
					// Appends &sdk=N to interstitial URLs, changing the url field of the same info
					// object the slot holds.
					ad.info.url += "&sdk=" + prefs.getInt("target_sdk", 0);
				}
				
				try {
					// create a url object
					URL url = new URL(ad.info.url);

					is = url.openStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;

					// read the page line by line
					while ((line = br.readLine()) != null)
					{
						// Each line read is given a '\n', so line endings come out normalised.
						page += line + '\n';
					}
					downloaded = true;
				}
				catch(MalformedURLException mue) {
					mue.printStackTrace();
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					try {
						if(is != null) is.close();
					}
					catch(IOException ioe) {
					}
				}
				
				// a page that could not be fetched is not cached, and its ad is dropped
				if(!downloaded) {
					// Clears the slot only while it still holds this ad's info, so a newer ad
					// saved meanwhile is left in place.
					if(getAdProperties(ad.info.type) == ad.info) clearAd(ad.info.type);
					return;
				}
				savePage(ad, page);
			}
		}).start();
	}
	
	private void savePage(Ad ad, String page) {
		if(context == null) return;
		
		// The path is rebuilt from the current context and stored back on the ad before writing.
		File cacheDir = context.getCacheDir();
		File file = new File(cacheDir, ad.info.type + "_" + ad.info.id);
		if(!isInsideDir(cacheDir, file)) {
			Log.e(TAG, "savePage: Invalid ad type");
			return;
		}
		ad.filePath = file.getAbsolutePath();
		
		FileOutputStream oStream = null;
		try {
			oStream = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(oStream, "UTF-8");
			writer.write(page);
			writer.flush();
	        writer.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(oStream != null) oStream.close();
			}
			catch(IOException ioe) {
			}
		}
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			File base = (dir != null) ? dir : new File("");
			String basePath = base.getCanonicalPath();
			// Canonical paths resolve ".." segments and symlinks before the comparison; an
			// IOException counts as outside.
			String filePath = file.getCanonicalPath();
			// The separator is added before the prefix test so /cache_other is not taken as inside
			// /cache, and the directory itself does not count as inside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch(IOException e) {
			return false;
		}
	}
	
	public String readFromFile(String filepath) {
		// Returns an empty string, with the error logged, when the file is missing or unreadable;
		// lines come back joined with '\n'.
		String ret = "";
		File file = new File(filepath);

		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString).append('\n');
				}

				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "Can not read file: " + e.toString());
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}

		return ret;
	}
}
