/*
 * Shows PurchaseHistoryListFragment in the content area under a short title. It gets the library's
 * extras, including the secret mode that LibraryActivity keeps current in its intent.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.velvaro.cominavi.R;

/**
 * The account's purchase history, opened from the library's footer with the library's extras.
 */
public class PurchaseHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.library_purchase_history_short);
        // Only on a fresh start. After recreation the fragment is restored and is not added twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PurchaseHistoryListFragment())
                    .commit();
        }
    }
}
