package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.velvaro.cominavi.R;

/**
 * The account's purchase history, opened from the library's footer with the library's extras.
 * The list (PurchaseHistoryListFragment) joins it with the purchase-history issue.
 */
public class PurchaseHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.library_purchase_history_short);
    }
}
