// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no public
// registry serves. It sends nothing; it only hands out Tracker stand-ins.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The configuration resource id is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
