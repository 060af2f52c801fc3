package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services' availability check: the device here always has them. */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
