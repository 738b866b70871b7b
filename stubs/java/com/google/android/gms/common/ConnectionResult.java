// Stand-in for Google Play Services' ConnectionResult (com.google.android.gms:play-services-base),
// which no public registry serves. Only the SUCCESS constant the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
