/*
 * Holds the SDK's shared settings in one process-wide instance: the default and push nag entries,
 * the more-app list, the banner background color, cached web views and a shown flag. It also holds
 * the server path names and the JSON keys used to read server replies. The more page reads
 * moreAppInfo and bannerBGColor from this instance, so whatever fills them must do so before that
 * page is shown.
 */
package com.LorraVio.LorraVioSDK;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main config for SDK
 * 
 */
public class LorraVioConfig {


  private static final String DEFAULT_NAG_PLIST_NAME = "configDefaultNag.plist";
  private static final String PUSH_NAG_PLIST_NAME = "configPushNag.plist";
  private static final String MORE_PLIST_NAME = "configMoreScreen.plist";


  protected static final String USER_STARTUP = "user/startup";
  protected static final String USER_EVENT = "user/event";
  protected static final String AD_GETLIST = "ad/getlist";
  protected static final String AD_SHOWAD = "ad/showAd";

  /* keys */
  protected static final String KEY_DATA = "data";
  protected static final String KEY_BANNERS = "banners";
  protected static final String KEY_BANNER = "banner";
  protected static final String KEY_ID = "id";
  protected static final String KEY_TYPE = "type";
  protected static final String KEY_IMAGE = "image";
  protected static final String KEY_PAGE = "page";
  protected static final String KEY_NAG_URL = "url";
  protected static final String KEY_NAG_LINK = "link";
  protected static final String KEY_NAG_SOUND = "sound";
  protected static final String KEY_IMAGEURL = "image_url";
  protected static final String KEY_URL = "url";
  protected static final String KEY_CONTENT = "content";
  private static final String KEY_MOREAPP_IMAGE = "image_url";
  private static final String KEY_MOREAPP_LINK = "url";



  public static final String SERVER_IMG_URL_FORMAT = "%s/get_image";


  private static LorraVioConfig config = null;

  private Context mContext;

  NagInfo defaultNagInfo = new NagInfo();

  protected NagInfo pushNagInfo = new NagInfo();

  protected MoreAppInfo moreAppInfo = new MoreAppInfo();

  protected String bannerBGColor = null;

  protected WebView wvPopUp = null;

  /**
   * Cached ad web .
   */
  protected WebView webInterstitial = null;

  protected boolean mIsNagScreenShowed = false;


  /**
   * Get the shared instance, creating it on first use
   */
  public static LorraVioConfig getInstance(Context context) {
    // The instance is built once and keeps the context of that first call; later calls return it
    // unchanged and ignore their argument.
    if (config == null) {
      config = new LorraVioConfig(context);
    }
    return config;
  }

  /**
   * Constructor
   */
  LorraVioConfig(Context context) {
    this.mContext = context;
  }

  String getServerURL() {
    return "https://developer.adnetwork.example/";
  }

  /**
   * Returns an empty string when the object is null or getString throws, as it does for a missing
   * key; for example, a reply without "url" yields "".
   */
  protected static String safeGetJsonString(JSONObject jsonObj, String key) {
    if (jsonObj == null)
      return "";
    String retString = "";
    try {
      retString = jsonObj.getString(key);
    } catch (JSONException e) {

    }
    return retString;
  }
}
