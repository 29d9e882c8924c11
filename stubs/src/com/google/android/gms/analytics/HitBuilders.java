// Stand-in for Google Analytics' HitBuilders (not served), under the member names Tracking calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        /** Builds the hit's parameters. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
