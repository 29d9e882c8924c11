// Stand-in for Firebase Crashlytics (not served): accepts log lines and sends nothing.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    /**
     * Drops the message; Crashlytics would attach it to crash reports.
     */
    public void log(String message) {
    }
}
