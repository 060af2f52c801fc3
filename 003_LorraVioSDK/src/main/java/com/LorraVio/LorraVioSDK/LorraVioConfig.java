/*
 * Holds one process-wide configuration object and the string constants that name server actions
 * and JSON keys. getInstance creates the object on the first call and returns the same one after
 * that. The object carries the default and push nag info and the more-app info. It also has a
 * WebView slot that the popup activity reads at start-up and sets back to null when it finishes,
 * plus a flag. safeGetJsonString reads one key from a JSONObject and falls back to an empty
 * string.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class LorraVioConfig{
	
	private static final String DEFAULT_NAG_PLIST_NAME = "configDefaultNag.plist";
	private static final String PUSH_NAG_PLIST_NAME = "configPushNag.plist";
	private static final String MORE_PLIST_NAME = "configMoreScreen.plist";
	
	// Server configuration strings
	protected static final String USER_STARTUP		= "startup";
	protected static final String USER_EVENT		= "event";
	protected static final String AD_GETLIST		= "adGetList";
	protected static final String AD_SHOWAD		    = "showAd";

	
	protected static final String KEY_DATA		= "data";
	protected static final String KEY_BANNERS	= "banners";
	protected static final String KEY_BANNER	= "banner";
	protected static final String KEY_ID		= "id";
	protected static final String KEY_TYPE		= "type";
	protected static final String KEY_IMAGE		= "image";
	protected static final String KEY_PAGE		= "page";
	protected static final String KEY_NAG_URL	= "url";
	protected static final String KEY_NAG_LINK	= "link";
	protected static final String KEY_NAG_SOUND	= "sound";
    protected static final String KEY_IMAGEURL = "image_url";
	
	protected static final String KEY_URL		= "url";
	protected static final String KEY_CONTENT	= "content";
	
	private static final String KEY_MOREAPP_IMAGE = "image_url";
	private static final String KEY_MOREAPP_LINK = "url";


	//Server URI
	public static final String SERVER_IMG_URL_FORMAT = "%s/get_image";

	
	private static LorraVioConfig config = null;
	
	NagInfo defaultNagInfo = new NagInfo();
	protected NagInfo pushNagInfo = new NagInfo();
	protected MoreAppInfo moreAppInfo = new MoreAppInfo();

	protected String bannerBGColor = null;
	/**
	 * Prebuilt WebView handed to the popup activity; the activity sets this back to null in
	 * onDestroy once it is finishing.
	 */
	protected WebView wvPopUp = null;
	
	protected boolean mIsNagScreenShowed = false; 

	private Context mContext; 

    /**
     * Only the first caller's context is stored; later calls return the existing object and ignore
     * their argument.
     */
    public static LorraVioConfig getInstance(Context context)
    {
        if (config == null)
        {
                   config = new LorraVioConfig(context);
        }
        return config;
    }

    LorraVioConfig(Context context)
    {
           this.mContext = context;
    }
   
	String getServerURL()
	{
	   return "http://ads-server.example/api/";	
	}
    
    /**
     * Returns "" both for a null object and for a missing or non-readable key, so callers cannot
     * tell an absent value from an empty one.
     */
    protected static  String safeGetJsonString(JSONObject jsonObj,  String key)
	{
		if(jsonObj == null)
			return "";
		
		String out = "";
		try
		{
			out = jsonObj.getString(key);
		}
		catch (JSONException e) {}
		
		return out;
	}

}
