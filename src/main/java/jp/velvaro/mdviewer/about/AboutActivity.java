/*
 * Shows the About screen in the content area. LibraryActivity starts it for a result, and the
 * hosted fragment sets that result.
 */
package jp.velvaro.mdviewer.about;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts AboutFragment. Started for a result with the "secret_mode" extra; the fragment sets the
 * result when secret mode is switched.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start. After recreation the framework restores the fragment, and adding
        // another would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new AboutFragment()).commit();
        }
    }
}
