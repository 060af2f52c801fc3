/*
 * Static helpers that gather device, app and network facts and read JSON values. Most of them
 * catch failures and return a fallback (empty string, 0, -1 or null) instead of throwing.
 */
package com.LorraVio.LorraVioSDK.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.LorraVio.LorraVioSDK.webapi.LorravioGetPList;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	public static String getDeviceID(Context c){
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getAppVersion(Context c){
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			return pInfo.versionCode;
		} catch (Exception e) {
			// Returns 0 when the package info cannot be read.
			return 0;
		}
	}	
	
	public static String getOSVersion(){
		// Returns the kernel version from the os.version property followed by the build's
		// incremental id in parentheses.
		return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
	}

	public static InetAddress getLocalAddress()  {
		try {
			// Returns the first non-loopback address in interface enumeration order, which may be
			// IPv4 or IPv6; returns null when there is none or enumeration fails.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (Exception ex) {
			Log.e("Common", ex.toString());
		}
		return null;
	}

	public static String getDeviceName(){
		// Avoids repeating the maker. A model string that already starts with the manufacturer
		// (case-sensitive) is returned alone; otherwise the two are joined by a space.
		if (Build.MODEL.startsWith(Build.MANUFACTURER))
			return Build.MODEL;
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getCarrier(Context c){
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getNetworkOperatorName();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getConnectivityType(Context c){
		try {
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Returns an empty string when no network is active.
			return info != null ? info.getTypeName() : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String safeGetJsonString(JSONObject root, String key){
		return LorravioGetPList.safeGetJsonString(root, key);
	}

	public static int safeGetJsonInt(JSONObject root, String key){
		// Returns -1 for a null object, a missing key or a value that is not an int, so a stored
		// -1 cannot be told apart from a failure.
		if (root == null)
			return -1;
		int value = -1;
		try {
			value = root.getInt(key);
		} catch (JSONException e) {
		}
		return value;
	}
}
