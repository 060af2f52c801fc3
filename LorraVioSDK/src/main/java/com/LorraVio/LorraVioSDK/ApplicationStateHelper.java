package com.LorraVio.LorraVioSDK;

/**
 * A helper class to help figure out which part of the activity lifecycle
 * we're currently in.
 */
class ApplicationStateHelper {
	/**
	 * Resumed minus paused activities; onResume and onPause must be called in matching pairs.
	 */
	private static int onScreenActivities = 0;
	
	public static void onResume() {
		onScreenActivities++;
	}
	
	public static void onPause() {
		onScreenActivities--;
	}
	
	public static boolean isActivityVisible() {
		if(onScreenActivities > 0) return true;
		return false;
	}
}
