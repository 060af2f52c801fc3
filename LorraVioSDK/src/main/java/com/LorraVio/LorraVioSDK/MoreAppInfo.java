package com.LorraVio.LorraVioSDK;

import java.util.ArrayList;

/**
 * MoreAppInfo class contains all the more screen information
 *
 */
public class MoreAppInfo {

  public ArrayList<MoreAppItemInfo> appList = new ArrayList<MoreAppItemInfo>();

  public MoreAppInfo set(MoreAppInfo srcMoreAppInfo) {
    // The clone is shallow: this object gets its own list, but the MoreAppItemInfo entries stay
    // shared with the source.
    appList = (ArrayList<MoreAppItemInfo>) srcMoreAppInfo.appList.clone();
    return this;
  }
}
