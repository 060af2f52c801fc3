package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushIconTest extends Host {

	@Test
	public void storesAHostDrawableForPushes() {
		initLorraVio(new AdType());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int icon = activity.getResources().getIdentifier("ic_push", "drawable", activity.getPackageName());

		LorraVio.getInstance(activity).setPushNotificationIcon("ic_push");
		assertEquals(icon, prefs.getInt(LorraVio.PROPERTY_SMALLICON, 0));

		LorraVio.getInstance(activity).setPushNotificationIcon("no_such_icon");
		assertEquals(icon, prefs.getInt(LorraVio.PROPERTY_SMALLICON, 0));
	}
}
