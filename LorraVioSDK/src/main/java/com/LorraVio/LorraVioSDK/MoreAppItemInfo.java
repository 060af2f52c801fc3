package com.LorraVio.LorraVioSDK;

/**
 * MoreAppItemInfo Contains information for a more screen item
 * 
 */
public class MoreAppItemInfo {

  /**
   * ID of the item
   */
  public int id;
  /**
   * Link to get the image
   */
  public String imageName;
  /**
   * Link
   */
  public String link;

}
