package com.LorraVio.LorraVioSDK;

/**
 * The base class for Nag Screen structure
 * 
 */
public class NagInfo {
  public String id;
  public String type;
  public String content;
  public String previewURL;
  public String linkURL;

  /**
   * NagInfo class for info for native image page screen
   * 
   */
  public class ImagePage extends NagInfo {
    /** URL for preview image */
    public String previewURL;
    /** URL for image link */
    public String linkURL;
  }

  /**
   * Like ImagePage, this is a non-static inner class, so it needs an enclosing NagInfo to be
   * created. Its fields hide the same-named base fields.
   */
  public class HTML5Page extends NagInfo {
    /** HTML content for html content page */
    public String content;
  }

}
