/*
 * Holds the JSON key names used to read ad-list and nag-screen responses, plus a lazily created
 * shared instance that carries the nag-screen-shown flag. Also provides a string reader that
 * returns "" instead of throwing.
 */
package com.LorraVio.LorraVioSDK.webapi;

import org.json.JSONException;
import org.json.JSONObject;

public class LorravioGetPList {

	public static final String KEY_DATA = "data";
	public static final String KEY_BANNERS = "banners";
	public static final String KEY_BANNER = "banner";
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_PAGE = "page";
	/**
	 * Same string as KEY_URL and KEY_MOREAPP_LINK.
	 */
	public static final String KEY_NAG_URL = "url";
	public static final String KEY_NAG_LINK = "link";
	public static final String KEY_NAG_SOUND = "sound";
	public static final String KEY_IMAGEURL = "image_url";
	public static final String KEY_URL = "url";
	public static final String KEY_CONTENT = "content";

	private static final String KEY_MOREAPP_IMAGE = "image_url";
	private static final String KEY_MOREAPP_LINK = "url";

	/**
	 * Created on the first getInstance call and then reused for every later call.
	 */
	private static LorravioGetPList getplist;

	public static LorravioGetPList getInstance() {
		if (getplist == null)
			getplist = new LorravioGetPList();
		return getplist;
	}

	public boolean mIsNagScreenShowed = false;

	public static String safeGetJsonString(JSONObject root, String key) {
		if (root == null)
			return "";
		String value = "";
		try {
			value = root.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

}
