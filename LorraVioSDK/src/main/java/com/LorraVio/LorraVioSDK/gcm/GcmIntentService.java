/*
 * Turns incoming GCM pushes into status-bar notifications from a background IntentService.
 * onHandleIntent keeps only regular messages whose "sdk" extra parses as true and passes their
 * extras to sendNotification. sendNotification reads the payload fields and builds the
 * notification with a sound, icon and title. Tapping the notification fires a
 * "com.LorraVio.RECEIVED_PUSH" broadcast carrying the push id, a type of callback_ad, store or
 * openApp, and the notification id.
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

import com.LorraVio.LorraVioSDK.Interstitial;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {

	private final String TAG = "lorravio-sdk";

	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle

			Log.i(TAG, "LorraVio: Push notification received");
			/**
			 * Only regular GCM messages are handled; any other message type
			 * is ignored.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				/**
				 * Check if the payload contains a field named sdk which
				 * contains true or false value.
				 */
				if (extras.containsKey("sdk")
						&& Boolean.parseBoolean(extras.getString("sdk"))) {
					// Boolean.parseBoolean is true only for "true" in any case, so a missing, null
					// or other "sdk" value drops the message silently.
					sendNotification(extras);
				}

			}

		}

	}

	private void sendNotification(Bundle extras) {

		Log.d(TAG, extras.toString());

		// Appending "" turns a missing "msg" into the text "null" rather than a null reference.
		String message = extras.getString("msg") + "";
		String sound = extras.getString("sound");
		// An absent "type" becomes "", which later falls through to the openApp branch.
		String type = extras.containsKey("type") ? extras.getString("type")
				: ""; // "",ad,store
		String push_id = extras.getString("push_id");

		int ad_id = 0;
		String store_url = null;

		if (type.equals("ad")) {
			try {
				// A missing or non-numeric "ad_id" is swallowed and leaves ad_id at 0, which later
				// keeps the ad id extras off the intent.
				ad_id = Integer.parseInt(extras.getString("ad_id"));
			} catch (Exception e) { }
		} else if (type.equals("store")) { 
			store_url = extras.getString("store_url");
		}

		/*
		 * we need a random ID for each push notification so the user can
		 * interact with each notification individually
		 */
		int NOTIFICATION_ID = new Random().nextInt(1024);

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setAutoCancel(true).setStyle(
					new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message);

			/* Setting custom notification sound if it is available */

			String path = null;
			try {

				if (sound != null && sound.length() != 0) {

					// For a sound value of "chime", this builds a URI for the raw resource named
					// chime inside this app's own package.
					path = String.format("android.resource://%s/%s/%s",
							getPackageName(), "raw", sound);
					Uri resPathUri = Uri.parse(path);
					mBuilder.setSound(resPathUri);

				} else {

					/* Set as default notification if sound is not specified */
					mBuilder.setSound(RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

					Log.i(TAG, "Default notification sound set");

				}

			} catch (Exception e) {

				Log.e(TAG, "Cannot play sound from uri" + path);
				e.printStackTrace();
			}

			/* setting custom icon if it is available */

			try {

				SharedPreferences p = PreferenceManager
						.getDefaultSharedPreferences(this);
				// A stored "small_icon" preference takes priority, and 0 means unset, so the app's
				// launcher icon is the fallback.
				int iconId = p.getInt("small_icon", 0);

				if (iconId == 0) {
					iconId = getPackageManager().getApplicationInfo(
							getPackageName(), 0).icon;
				}

				if (iconId != 0)
					mBuilder.setSmallIcon(iconId);
				else {
					Log.e(TAG, "Push notification icon was not found");
				}

			} catch (Exception e) {
				Log.e(TAG, "Push notification icon was not found");
			}

			Intent pIntent = new Intent("com.LorraVio.RECEIVED_PUSH");

			pIntent.putExtra("push_id", push_id);
			if (type.equals("ad")) {
				pIntent.putExtra("type", "callback_ad");
				if(ad_id != 0){
					pIntent.putExtra("ad_id",ad_id);
					// Both extras are added only when a nonzero ad id was parsed, so a callback_ad
					// push without one carries just its type.
					pIntent.putExtra(Interstitial.isARandomAd, false);
				}
			} else if (type.equals("store")) {
				pIntent.putExtra("type", "store");
				pIntent.putExtra("store_url", store_url);
			} else {
				pIntent.putExtra("type", "openApp");
			}

			pIntent.putExtra("notification_id", NOTIFICATION_ID);

			// The random id doubles as the request code, giving each notification its own
			// PendingIntent. With FLAG_UPDATE_CURRENT, a later push that draws the same number in
			// 0–1023 overwrites the earlier intent's extras.
			PendingIntent contentIntent = PendingIntent.getBroadcast(this,
					NOTIFICATION_ID, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);

			/* Sets the title to the application's name */
			try {
				// labelRes is 0 when the app label is a literal string, so getString throws and
				// the notification is posted without a title.
				mBuilder.setContentTitle(getString(getApplicationInfo().labelRes));

			} catch (Exception e1) {
				/* couldn't set title */
				Log.e(TAG, "Cannot set title");

				e1.printStackTrace();
			}

			// Each push is posted under its own random id, so successive pushes show as separate
			// notifications unless their ids collide.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} catch (NoClassDefFoundError e) {

			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to
			// stop a missing NotificationCompat from escaping the service.
			Log.e(TAG,
					"Android Support libraries weren't found. Did you add them? "
							+ "Right-Click on your project -> Android Tools -> Add Support Library. Clean and build. "
							+ "If problem persists, make sure that Android Private Libraries are "
							+ "checked at Order and Export tab in the project properties.");

		} catch (Exception e) {

			e.printStackTrace();
			Log.e(TAG, extras != null ? extras.toString() : "");
			Log.e(TAG,
					"An error has occured showing the notification. Please report this.");

		}
	}
}
