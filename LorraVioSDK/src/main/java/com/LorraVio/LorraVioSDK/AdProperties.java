/*
 * A serializable record of one ad as the server describes it; toString reports only the URL,
 * refresh rate and target URL, one per line.
 */
package com.LorraVio.LorraVioSDK;

import java.io.Serializable;

class AdProperties implements Serializable {
	public int id;
	public String type;
	/* These are fetched from the ad properties */
	public String url;
	public int refresh_rate;
	public String target_url;
	public int interstitial_ad;
	public String terms;
	
	public String toString() {
		String returnString = "";
		
		try {
			returnString = "Ad: URL=" + url + "\nRefresh Rate=" + refresh_rate + "\nTarget URL=" + target_url;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return returnString;
	}
}
