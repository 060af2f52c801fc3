/*
 * Builds a bitmask of requested ad kinds through chained calls, e.g. new
 * AdType().bannerAd().videoAd() leaves 2 + 16 = 18 in adTypes.
 */
package com.LorraVio.LorraVioSDK;

public class AdType {
	public final static int Interstitial = 1;
	public final static int Banner = 2;
	public final static int Native = 4;
	public final static int Audio = 8;
	public final static int Video = 16;
	
	/**
	 * Sum of the chosen flags; each flag is a distinct power of two, so each kind has its own bit.
	 */
	protected int adTypes;
	
	public AdType() {
		adTypes = 0;
	}
	
	public AdType interstitialAd() {
		adTypes += Interstitial;
		return this;
	}
	
	public AdType bannerAd() {
		adTypes += Banner;
		return this;
	}
	
	public AdType nativeAd() {
		adTypes += Native;
		return this;
	}
	
	public AdType audioAd() {
		adTypes += Audio;
		return this;
	}
	
	public AdType videoAd() {
		adTypes += Video;
		return this;
	}
	
}
