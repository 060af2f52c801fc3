package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's GCM client, which no registry here serves: only the members that the SDK
 * calls. register() hands out a new registration id for the sender; getMessageType() reads the
 * type of a message that GCM delivered to the app.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0].length() == 0)
			throw new IOException("INVALID_SENDER");
		return senderIds[0] + ":" + UUID.randomUUID();
	}

	/** null for an intent that is no GCM message, "gcm" for a plain message. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
