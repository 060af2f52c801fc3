/*
 * Pairs an ad's server-supplied properties with the absolute path of its cached page file.
 */
package com.LorraVio.LorraVioSDK;

import java.io.Serializable;

class Ad implements Serializable {
	public AdProperties info;
	public String filePath;
}
