/*
 * Stores byte arrays under string keys in the private "profile" preferences file, Base64-encoded
 * without line breaks because preferences hold only text.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Small byte values kept across runs (login profile, passcode), Base64 in SharedPreferences.
 */
public class AppProfile {

    private SharedPreferences preferences;

    public AppProfile(Context context) {
        super();
        preferences = context.getApplicationContext().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public byte[] getBytes(String key) {
        String value = preferences.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public void putBytes(String key, byte[] value) {
        if (value == null) {
            // Storing null removes the key, so getBytes then returns null. apply updates memory at
            // once and writes to disk in the background.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        }
    }
}
