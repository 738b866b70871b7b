// Stand-in for Millennial Media's conversion tracking (MMConversionTracking of the Millennial Media
// SDK), which no public registry serves. It tracks nothing.
package com.millennialmedia.conversiontracking;

import android.content.Context;

public class MMConversionTracking {

    private MMConversionTracking() {
    }

    public static void trackConversion(Context context, String trackingId) {
    }
}
