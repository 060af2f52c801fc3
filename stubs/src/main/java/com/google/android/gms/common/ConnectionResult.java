package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: the one code that the SDK reads. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
