/*
 * Runs chained integrity checks on the running app. Each check returns the same object and can
 * only clear the valid flag, which starts true, so isValid after a chain is true only if every
 * check passed. One check compares the package's signing certificates with allowed strings; the
 * other tries to start su.
 */
package jp.velvaro.mdviewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Verify {

    private Context context;
    private boolean valid;

    public Verify(Context context) {
        this.context = context;
        valid = true;
    }

    /**
     * A null or empty list fails the check outright. Each certificate is compared in its
     * character-string form, and any exception while reading package info also marks the result
     * invalid.
     */
    public Verify checkSignatures(String[] signatures) {
        if (signatures == null || signatures.length == 0) {
            valid = false;
            return this;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                boolean found = false;
                for (String correctSignature : signatures) {
                    if (correctSignature.equals(signature.toCharsString())) {
                        found = true;
                        break;
                    }
                }
                // The first certificate matching any listed string ends the check. Non-matching
                // ones are logged to Crashlytics before the next is tried; when none matches, the
                // result is invalid.
                if (found) {
                    return this;
                }
                else {
                    FirebaseCrashlytics.getInstance().log("Verify signature " + signature.toCharsString());
                }
            }
            valid = false;
        } catch (Exception e) {
            valid = false;
        }

        return this;
    }

    public Verify checkRootAccess() {
        try {
            // If starting su succeeds the device counts as rooted, and the started process is
            // destroyed at once. When su is absent exec throws, and the flag is left as it was.
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            valid = false;
        } catch (Exception e) {
        }

        return this;
    }

    public boolean isValid() { return this.valid; }

}
