// Stand-in for Google Analytics' Tracker (not served), under the member names Tracking calls:
// keeps the values set on it, sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private final Map<String, String> values = new HashMap<>();

    Tracker() {
    }

    /** Automatic activity tracking on or off; nothing is tracked. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** The value set under key, e.g. "&cd" for the screen name. */
    public String get(String key) {
        return values.get(key);
    }

    /** Sets the screen name. */
    public void setScreenName(String screenName) {
        values.put("&cd", screenName);
    }

    /**
     * Drops the hit; the library's Tracker dispatches it to Google Analytics.
     */
    public void send(Map<String, String> hit) {
    }
}
