package com.LorraVio.LorraVioSDK.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class Utils {
	
	public static String getDeviceID(Context c){
		String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return android_id;
	}

	public static int getAppVersion(Context c){
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			return pInfo.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}	
	
	public static String getOSVersion(){
		return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
	}

	public static InetAddress getLocalAddress()  {
		try {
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
}
