/*
 * Turns incoming GCM data messages into status-bar notifications when their "sdk" extra parses as
 * true. The text comes from "msg" and the sound from a res/raw name in "sound", or the default
 * tone when none is given. The small icon comes from the "small_icon" preference or the drawable
 * ic_launcher. A tap opens the popup activity for a numeric nonzero "ad_id", otherwise the app's
 * launch activity, and the title is the app's label.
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

import com.LorraVio.LorraVioSDK.LorraVioPopupActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService
{
    private final String TAG = "lorravio-sdk";

    /**
     * The name is the one IntentService gives its worker thread, on which onHandleIntent runs.
     */
    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    /**
     * Send-error and deleted-message types are ignored; Boolean.parseBoolean passes only "true" in
     * any case, so a missing or other value shows nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty())
        {  // has effect of unparcelling Bundle
            Log.i(TAG, "Push notification received");
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                if (extras.containsKey("sdk"))
                {
                    if (Boolean.parseBoolean(extras.getString("sdk")))
                    {
                        sendNotification(extras);
                    }
                }
            }
        }
    }

    NotificationCompat.Builder builder;

    private void sendNotification(Bundle extras)
    {
        Log.d(TAG, extras.toString());
        // A missing msg becomes the literal text "null" rather than an empty string.
        String message = extras.getString("msg") + "";
        String sound = extras.getString("sound");
        // Stays 0 when ad_id is absent or not a number, and 0 selects the launch-activity tap
        // action.
        int ad_id = 0;
        try
        {
            ad_id = Integer.parseInt(extras.getString("ad_id"));
        } catch (Exception e)
        {
        }

        // A random ID in 0 to 1023 lets successive pushes usually show as separate notifications;
        // two that draw the same number replace each other. It also serves as the PendingIntent
        // request code.
        int NOTIFICATION_ID = new Random().nextInt(1024);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            
            mBuilder.setAutoCancel(true);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            mBuilder.setContentText(message);
            String path = null;
            try {
                // Custom sound is looked up by name in the app's res/raw
                if (sound != null && sound.length() != 0) {
                	path = String.format("android.resource://%s/%s/%s", getPackageName(), "raw", sound);
                	Uri resPathUri = Uri.parse(path);
                	mBuilder.setSound(resPathUri);
                } else {
                	mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                	Log.i(TAG, "Default notification sound set");
                }
            } catch (Exception e) {
            	Log.e(TAG, "Cannot play sound from uri"+path);
            	e.printStackTrace();
            }

            try
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // A stored 0 or an absent key falls back to ic_launcher; if that drawable is also
                // missing, no small icon is set.
                int resId = prefs.getInt("small_icon", 0);
                if (resId == 0)
                {
                    resId = getResources().getIdentifier("ic_launcher", "drawable",
                            getPackageName());
                }
                if (!(resId == 0))
                {
                    mBuilder.setSmallIcon(resId);
                } else
                {
                    Log.e(TAG, "Push notification icon was not found");
                }
            } catch (Exception e)
            {
                Log.e(TAG, "Push notification icon was not found");
            }

            Intent openAd = null;
            if (ad_id != 0)
            {
                openAd = new Intent(this, LorraVioPopupActivity.class);
                openAd.putExtra("ad_id", ad_id);
                openAd.putExtra(LorraVioPopupActivity.PARM_KEY_IS_DEFAULT_NAG, false);
                // a request code drawn again carries this push's ad, not the earlier one's
                PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, openAd,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            } else
            {
                // Open the app's launcher activity
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(this.getPackageName()), 0);
                mBuilder.setContentIntent(contentIntent);
            }
            try
            {
                // labelRes is 0 when the label is a literal string, so getString throws and the
                // title stays unset.
                mBuilder.setContentTitle(getString(this.getApplicationInfo().labelRes));
            } catch (Exception e)
            {
                Log.e(TAG, "Cannot set title");
                e.printStackTrace();
            }
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (NoClassDefFoundError e)
        {
            Log.e(
                    TAG,
                    "Android Support libraries weren't found. Did you add them? Right-Click on your project -> Android Tools -> Add Support Library. Clean and build. If problem persists, make sure that Android Private Libraries are checked at Order and Export tab in the project properties.");
        }
    }
}
