package com.LorraVio.LorraVioSDK.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the device with GCM and keeps its registration id in the app's preferences.
 */
public class PlayServices {
	private static final String TAG = "lorravio-sdk";
	private static final String PROPERTY_REG_ID = "registration_id";

	private Context mContext;
	private String senderId;

	public PlayServices(Context context, String senderId) {
		this.mContext = context;
		this.senderId = senderId;
	}

	/**
	 * Registers with GCM on the calling (worker) thread, stores the id and returns it; "" when
	 * GCM refuses.
	 */
	public String getGCMRegistrationID() {
		try {
			// register() blocks on the network, so this must not run on the main thread.
			String regId = GoogleCloudMessaging.getInstance(mContext).register(senderId);
			// commit() writes synchronously, so getRegistrationId sees the new id as soon as this
			// returns.
			getPrefs().edit().putString(PROPERTY_REG_ID, regId).commit();
			return regId;
		} catch (Exception e) {
			Log.e(TAG, "GCM registration failed: " + e.getMessage());
			// This matches the empty default of getRegistrationId, so callers test for "" in both
			// cases.
			return "";
		}
	}

	/** The stored registration id, or "" when there is none. */
	public String getRegistrationId() {
		return getPrefs().getString(PROPERTY_REG_ID, "");
	}

	/**
	 * True only for SUCCESS. A missing, outdated or disabled Play services install gives false.
	 */
	public static boolean checkPlayServices(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
}
