/*
 * Wraps a Google Analytics tracker that sends screen-view hits, held as a process-wide instance.
 * init must create that instance before getInstance returns anything other than null. When the
 * build's tracking ID is empty no tracker is made, and every tracking call then returns without
 * doing anything. Screen names come either straight from the caller or from a formatted string
 * resource.
 */
package jp.velvaro.mdviewer.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.velvaro.mdviewer.BuildConfig;

public class Tracking {

    private Context context;
    private Tracker tracker;
    /**
     * Set only by init and stays null until then; each call to init replaces it.
     */
    private static Tracking instance;

    public Tracking(Context context) {
        this.context = context;
        String trackingId = BuildConfig.trackingId;
        if (!TextUtils.isEmpty(trackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(trackingId);
            tracker.enableAutoActivityTracking(true);

            // Hits queue locally and are dispatched in batches every 120 seconds rather than one
            // at a time.
            analytics.setLocalDispatchPeriod(120);
        }
    }

    public static Tracking getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new Tracking(context);
    }

    public void trackStringRes(@StringRes int res, Object... vars) {
        if (tracker == null) {
            return;
        }
        // The resource is formatted with vars, so a pattern with one placeholder and a book name
        // yields a per-book screen name.
        trackScreen(context.getString(res, vars));
    }

    public void trackScreen(String name) {
        if (tracker == null) {
            return;
        }
        if (name == null) {
            return;
        }

        // "&cd" holds the current screen name; skip sending the same screen twice
        if (TextUtils.equals(tracker.get("&cd"), name)) {
            return;
        }

        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
