// Stand-in for Google Play Services' GooglePlayServicesUtil (com.google.android.gms:play-services-base),
// which no public registry serves. It always reports Play Services as available, so the error
// members are never reached by the app; they exist so that its code compiles.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * Returns an empty dialog, so a show() on it does no harm.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new Dialog(activity);
    }
}
