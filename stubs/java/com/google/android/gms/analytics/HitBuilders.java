// Stand-in for Google Analytics' HitBuilders (com.google.android.gms:play-services-analytics), which
// no public registry serves. A screen view hit is an empty parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
