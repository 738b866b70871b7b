// Stand-in for Google Play Services' GoogleCloudMessaging (com.google.android.gms:play-services-gcm),
// which no public registry serves. It has only the members the app calls, and it talks to no server:
// register() makes up a registration id on the device and unregister() does nothing.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns a new made-up registration id. The sender ids are not used. IOException is declared
     * because the callers catch it.
     */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }

    /**
     * Does nothing. IOException is declared because the callers catch it.
     */
    public void unregister() throws IOException {
    }
}
