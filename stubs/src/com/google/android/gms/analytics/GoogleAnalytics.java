// Stand-in for Google Analytics (not served), under the member names Tracking calls; sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // trackingId is ignored here; the library's tracker would report under it.
        return new Tracker();
    }

    /** Local dispatch period in seconds; nothing is dispatched. */
    public void setLocalDispatchPeriod(int seconds) {
    }
}
