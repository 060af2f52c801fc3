/*
 * Dispatches broadcasts by action. A push-open action reports the push as viewed, then opens an
 * interstitial, a store link or the host app according to the "type" extra, and clears the
 * notification. An install-referrer action records the "referrer" extra. Every other non-null
 * action is forwarded unchanged to GcmIntentService.
 */
package com.LorraVio.LorraVioSDK;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.LorraVio.LorraVioSDK.gcm.GcmIntentService;

/**
 * Receives incoming GCM messages and starts a GcmIntentService to process them.
 */
public class LorraVioReceiver extends BroadcastReceiver {
	private final String TAG = "lorravio-sdk";
	private String referrer = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without an action are ignored, so the equals checks below never see a null
		// action.
		if(intent.getAction() == null){
			return;
		}
		if (intent.getAction().equals("com.LorraVio.RECEIVED_PUSH")) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			//Handle viewed callback
			ServerCom.pushViewed(intent.getStringExtra("push_id"));
			
			// ad_id falls back to 0 when the extra is absent. FLAG_ACTIVITY_NEW_TASK is needed
			// because a receiver's context is not an Activity.
			if(intent.getStringExtra("type").equals("callback_ad")){
				Intent i = new Intent(context, Interstitial.class);
				i.putExtra("ad_id", intent.getIntExtra("ad_id", 0));
				i.putExtra(Interstitial.isARandomAd, false);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
			}else if(intent.getStringExtra("type").equals("store")){
				Intent i = null;
				
				String store_url = intent.getStringExtra("store_url");
				// A missing or empty store_url opens nothing, but the notification is still
				// cancelled below.
				if(store_url != null && store_url.length() > 0){
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(store_url));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
				}
			}else if(intent.getStringExtra("type").equals("openApp")){
				// Relaunches the host app through its own launcher intent.
				Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
			}
			
			//Cancel the notification to remove the icon on the status bar
            mNotificationManager.cancel(intent.getIntExtra("notification_id", 0));
		} else if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")){
			Log.i(TAG, "Install received");
			
			//Find referrer, if one exists
    		Bundle extras = intent.getExtras();
            // Without extras the referrer keeps its previous value; with extras but no "referrer"
            // key, getString stores null.
            if (extras != null) {
                referrer = extras.getString("referrer");
            }
            
            Log.w(TAG, "Referrer is: "+referrer);
		} else {
			// Explicitly specify that GcmIntentService will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(),
					GcmIntentService.class.getName());
			// Start the service.
			context.startService(intent.setComponent(comp));
			// Reached only for actions other than the two above. The explicit component routes the
			// original intent, extras intact, to GcmIntentService in this app. RESULT_OK is the
			// result code reported for an ordered broadcast.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
