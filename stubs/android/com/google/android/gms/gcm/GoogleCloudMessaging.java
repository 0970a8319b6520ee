/*
 * Stand-in for Google Cloud Messaging (push service). register() returns a registration id it
 * computes from the sender id and the app; pushes reach the app as the system delivers them, a
 * com.google.android.c2dm.intent.RECEIVE broadcast to the app's receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // No server is asked: the same sender, package and ANDROID_ID always give the same id,
        // while the service issues ids from its own servers.
        String app = mContext.getPackageName() + ":" + Settings.Secure.getString(
                mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((senderIds[0] + "|" + app).getBytes("UTF-8"));
            StringBuilder id = new StringBuilder("APA91");
            for (byte b : digest) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
