/*
 * Turns incoming push messages into status-bar notifications. onHandleIntent runs on the
 * IntentService worker thread and checks that the intent has extras and that the push type is a
 * regular message. It then passes the extras to sendNotification, which reads the "msg", "sound"
 * and "ad_id" values. That method picks the sound, small icon, tap action and title, and posts the
 * notification under a random id. A nonzero ad_id makes a tap open LorraVioNagActivity for that
 * ad; otherwise a tap opens the host app's launch activity.
 */
package com.LorraVio.LorraVioSDK.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.LorraVio.LorraVioSDK.LorraVioNagActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {

	private final String TAG = "lorravio-sdk";
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	NotificationCompat.Builder builder;

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// getMessageType classifies the push intent, and only the regular message type reaches
		// sendNotification below.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			Log.i(TAG, "Push notification received");
			/*
			 * Only regular messages produce a notification; any other
			 * message type is ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendNotification(extras);
			}
		}
	}

	// Put the message into a notification and post it.
	@SuppressWarnings("deprecation")
	private void sendNotification(Bundle extras) {

		Log.d(TAG, extras.toString());
		
		// Concatenating with "" turns a missing "msg" into the text "null" instead of a null
		// content text.
		String msg = "" + extras.getString("msg");
		String s = extras.getString("sound");
		// Stays 0 when "ad_id" is absent or not an integer, since the parse exception is
		// swallowed; 0 selects the launch-app branch below.
		int ad_id=0;
		try {
			ad_id = Integer.parseInt(extras.getString("ad_id"));
		} catch (Exception e) {

		}

		// A value in 0..1023. Two notifications that draw the same number replace each other, and
		// their PendingIntents share a request code, so FLAG_UPDATE_CURRENT overwrites the older
		// ad_id extra.
		final int NOTIFICATION_ID = new Random().nextInt(1024); // used as PendingIntent
																// request code
																// and
																// notification id

		NotificationManager mNotificationManager;

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setAutoCancel(true).setContentText(msg);

			String path = null;
			try {
				if (s != null && s.length() != 0) {
					// use a sound from res/raw/
					path = String.format("android.resource://%s/%s/%s",
							getPackageName(), "raw", s);
					Uri pathuri = Uri.parse(path);
					mBuilder.setSound(pathuri);
				} else {
					mBuilder.setSound(RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					Log.i(TAG, "Default notification sound set");
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot play sound from uri" + path);
				e.printStackTrace();
			}

			try {

				// use a notification icon if specified in the shared
				// preferences

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				// An icon id stored under "small_icon" wins. A stored 0 or a missing key triggers
				// a lookup of the ic_launcher drawable, and getIdentifier also returns 0 when that
				// is absent, which leaves the notification without a small icon.
				int resid = settings.getInt("small_icon", 0);
				if (resid == 0)
					resid = getResources().getIdentifier("ic_launcher",
							"drawable", this.getPackageName());
				if (resid != 0)
					mBuilder.setSmallIcon(resid);
				else
					Log.e(TAG, "Push notification icon was not found");

			} catch (Exception e) {
				Log.e(TAG, "Push notification icon was not found");
			}

			PendingIntent contentIntent = null;
			Intent actIntent = null;
			if(ad_id!=0){
				actIntent=new Intent(this, LorraVioNagActivity.class);
				actIntent.putExtra("ad_id", ad_id);
				actIntent.putExtra(LorraVioNagActivity.PARM_KEY_IS_DEFAULT_NAG, false);
				contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
						actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				mBuilder.setContentIntent(contentIntent);
				
			}else{
				
				// Uses request code 0 and no flags, so every launch-app notification shares one
				// PendingIntent for the app's launch intent.
				contentIntent = PendingIntent
						.getActivity(
								this,

								0,

								getPackageManager().getLaunchIntentForPackage(
										getPackageName()),

								0);
				
				mBuilder.setContentIntent(contentIntent);
			}

			try {
				// Uses the app label resource as the title; if labelRes is 0 or cannot be
				// resolved, getString throws and the notification is posted without a title.
				mBuilder.setContentTitle("" + this.getString(getApplicationInfo().labelRes));
			} catch (Exception e) {
				Log.e(TAG, "Cannot set title");
				e.printStackTrace();
			}

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} catch (NoClassDefFoundError e) {
			// Reached when the support NotificationCompat classes are missing at runtime; nothing
			// is posted in that case.
			Log.e(TAG,
					"Android Support libraries weren't found. Did you add them? Right-Click on your project -> Android Tools -> Add Support Library. Clean and build. If problem persists, make sure that Android Private Libraries are checked at Order and Export tab in the project properties.");
		}
	}
}
