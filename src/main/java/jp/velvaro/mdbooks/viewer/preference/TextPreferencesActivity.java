/*
 * Preference screen built from the XML resource that TextPreferences.preferencesXml names. The
 * framework stores each changed value as it is edited.
 */
package jp.velvaro.mdbooks.viewer.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Text settings screen: typeface, colour scheme, line space and margin of the text viewer.
 */
public class TextPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(TextPreferences.preferencesXml);
    }
}
