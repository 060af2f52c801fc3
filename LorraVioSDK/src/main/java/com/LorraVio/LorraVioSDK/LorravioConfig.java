/*
 * Keeps one shared configuration object that holds server endpoint paths and the NagInfo and
 * MoreAppInfo records the SDK classes share. LorraVioSDK.init obtains it through getInstance and
 * later fills in defaultNagInfo after a page ad is fetched.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;

public class LorravioConfig {
	private static LorravioConfig config;

	public static final String SERVER_URL = "http://sdk-server.example:8902/";
	/**
	 * Format string with one %s slot for the address the image path is appended to.
	 */
	public static final String SERVER_IMG_URL_FORMAT = "%s/get_image";
	public static final String USER_STARTUP = "user/startup";
	public static final String USER_EVENT = "user/event";
	public static final String AD_GETLIST = "ad/getlist";
	public static final String AD_SHOWAD = "ad/showAd";

	private Context mContext;
	private static final String DEFAULT_NAG_PLIST_NAME = "configDefaultNag.plist";
	private static final String PUSH_NAG_PLIST_NAME = "configPushNag.plist";
	private static final String MORE_PLIST_NAME = "configMoreScreen.plist";

	/**
	 * Package-private so LorraVioSDK can replace it directly with a fetched page ad; pushNagInfo
	 * is public.
	 */
	NagInfo defaultNagInfo = new NagInfo();
	public NagInfo pushNagInfo = new NagInfo();
	MoreAppInfo moreAppInfo = new MoreAppInfo();

	/**
	 * 单例模式，返回对象实例。
	 * 
	 * @param context
	 *            the context
	 * @return 返回RedtroopsConfig实例
	 */
	public static LorravioConfig getInstance(Context context) {
		// Only the first Context is kept, and later calls return the same object.
		if (config == null) {
			config = new LorravioConfig(context);
		}

		return config;
	}

	LorravioConfig(Context context) {
		mContext = context;
	}

	/**
	 * 获取RedTroops服务器地址。
	 * 
	 * @return 返回服务器地址URL。
	 */
	String getServerURL() {
		return SERVER_URL;
	}
}
