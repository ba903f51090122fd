// Stand-in for Google Cloud Messaging of Play services (not served): register(String...) hands
// back a registration id made from the sender ids and a random UUID kept per instance, and
// getMessageType reads the message type of a received GCM intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String deviceId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Blocks like the real call; throws IOException when no usable sender id is given. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("Empty sender id");
            }
        }
        // Built locally, while the real register call gets its id from a server.
        return TextUtils.join(",", senderIds) + ":" + deviceId;
    }

    public String getMessageType(Intent intent) {
        return intent.getStringExtra("message_type");
    }
}
