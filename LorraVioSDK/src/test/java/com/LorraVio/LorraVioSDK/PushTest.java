package com.LorraVio.LorraVioSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.LorraVio.LorraVioSDK.gcm.GcmIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {

	/** GCM delivers a message: the receiver starts the service, which the host then runs. */
	static List<Notification> deliver(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(message);
		waitFor("broadcast", () -> true);
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), start.getComponent().getClassName());
		ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, start).create();
		service.startCommand(0, 1);
		waitFor("message handled", () -> shadowOf(service.get()).isStoppedBySelf());
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void storePushOpensTheStoreAndOthersOpenTheApp() throws Exception {
		Notification store = deliver("sdk", "true", "type", "store", "store_url", "market://details?id=com.example.game",
				"msg", "Try it", "push_id", "p-10").get(0);
		assertEquals(activity.getApplicationInfo().icon, store.icon);
		store.contentIntent.send();
		Intent opened = nextStarted();
		assertEquals("market://details?id=com.example.game", opened.getDataString());
		// started from the receiver, outside an activity: a new task
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals("p-10", last("pushViewed").get("push_id"));

		// the tap cancelled the store notification
		List<Notification> posted = deliver("sdk", "true", "type", "news", "msg", "Hello", "push_id", "p-11");
		assertEquals(1, posted.size());
		posted.get(0).contentIntent.send();
		assertEquals("com.example.host.HostActivity", nextStarted().getComponent().getClassName());
	}

	@Test
	public void otherMessagesPostNothing() {
		assertEquals(0, deliver("type", "ad", "ad_id", "81", "msg", "not for the SDK").size());
		assertEquals(0, deliver("sdk", "true", "message_type", "deleted_messages", "msg", "gone").size());
	}

	@Test
	public void installReferrerIsReadWithoutStartingAnything() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source=mail");
		RuntimeEnvironment.getApplication().sendBroadcast(referrer);
		waitFor("broadcast", () -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(nextStarted());
		assertEquals(1, ShadowLog.getLogsForTag("lorravio-sdk").stream()
				.filter(log -> log.msg.equals("Referrer is: utm_source=mail")).count());
	}
}
