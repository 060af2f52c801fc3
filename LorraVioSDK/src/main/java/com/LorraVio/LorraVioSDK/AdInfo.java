/*
 * Holds the string keys for ad kinds, server fields and preference names, plus static helpers that
 * build or pick apart ad URLs. parseURL adds a missing scheme. redirectURL wraps a target in a
 * redirect that carries the session and ad id. The two parameter getters each pull one query value
 * out of a URL. The add helpers return query fragments built from values kept in shared
 * preferences.
 */
package com.LorraVio.LorraVioSDK;

import android.content.SharedPreferences;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

class AdInfo {
	private static final long serialVersionUID = 516940420597761071L;
	protected static final String KEY_BANNER = "banner";
	protected static final String KEY_INTERSTITIAL = "interstitial";
	protected static final String KEY_NATIVE_AD = "native";
	protected static final String KEY_AUDIO = "audio";
	protected static final String KEY_VIDEO = "video";
	protected static final String KEY_AD = "ad";
	protected static final String KEY_ID = "id";
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_AD_ID = "ad_id";
	protected static final String KEY_URL = "url";
	protected static final String KEY_REFRESH_RATE = "refresh_rate";
	protected static final String KEY_TARGET_URL = "target_url";
	protected static final String KEY_INTERSTITIAL_AD = "interstitial_id";
	protected static final String KEY_TERMS = "terms";
	
	protected static final String PREF_NEXT_INTERSTITIAL = "next_interstitial";
	protected static final String PREF_NEXT_BANNER = "next_banner";
	protected static final String PREF_NEXT_NATIVE = "next_native";
	
	public static String parseURL(String url) {
		if(!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
		return url;
	}
	
	public static String redirectURL(String url, String session_id, int ad_id) {
		// A URL containing the redirect's own host is returned as it is, so an already wrapped URL
		// is not wrapped again.
		if(url.contains("adnetwork.example")) return url;
		String redirect = "http://developer.adnetwork.example/api/v3/redirectURL2";
		// The target is normalised by parseURL and then encoded, so its own query survives as the
		// single value of the url parameter.
		redirect = redirect + "?url=" + Uri.encode(parseURL(url));
		redirect = redirect + "&session_id=" + session_id;
		redirect = redirect + "&ad_id=" + ad_id;
		return redirect;
	}
	
	public static String getParamURL(String url) {
		try {
			// URLEncodedUtils decodes the query as UTF-8; the first parameter named url wins, and
			// null means none was found or the URL would not parse.
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
			for(NameValuePair param : parameters) {
				if(param.getName().equals(KEY_URL)) return param.getValue();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same lookup for the id parameter, e.g. "...details?id=a.b" gives "a.b"; null if it is absent
	 * or the URL is unparsable.
	 */
	public static String getMarketParam(String url) {
		try {
			List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
			for(NameValuePair param : parameters) {
				if(param.getName().equals("id")) return param.getValue();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isMarket(String url) {
		if(url.contains("play.google.com/store/apps/details")) return true;
		return false;
	}
	
	public static String addSessionID(SharedPreferences prefs) {
    	return "session_id=" + prefs.getString("session_id", "");
    }
	
	/**
	 * Falls back to 0 when target_sdk was never stored, giving "sdk=0".
	 */
	public static String addSDKVersion(SharedPreferences prefs) {
		return "sdk=" + prefs.getInt("target_sdk", 0);
	}
}
