/*
 * Shows one web page in a full-screen WebView and, when given a close label, a footer button that
 * ends the activity with RESULT_OK. A caller builds the launch Intent with createIntent, which
 * carries the page URI and the optional label. onCreate reads both, starts the load and installs a
 * WebViewClient. That client shares the hasError flag across its callbacks to switch between the
 * progress, error and page views. Back steps through the page history first, and the retry button
 * reloads the page.
 */
package jp.velvaro.mdviewer.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import jp.velvaro.cominavi.R;

public class WebActivity extends Activity {

    private WebView webView;
    private boolean hasError;
    private Toolbar footer;

    /**
     * closeText may be null; onCreate then leaves the footer alone and no close item is created.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull Uri url, @Nullable String closeText) {
        Intent intent = new Intent(context, WebActivity.class);

        intent.setData(url);
        intent.putExtra("CLOSE_TEXT", closeText);

        return intent;
    }

    /**
     * Back walks the WebView history; only from the first page does it close the activity, with
     * the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web);

        String closeText = getIntent().getStringExtra("CLOSE_TEXT");

        if (closeText != null) {
            footer = findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            // The close item stays hidden until a page has loaded without error
            footer.getMenu().add(closeText).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            footer.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Tapping the footer item is the only path that reports RESULT_OK to the
                    // caller.
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
            });
        }

        webView = findViewById(R.id.webview);

        Uri uri = getIntent().getData();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Mdviewer-Webview", "Android");
        webView.loadUrl(uri.toString(), headers);
        // Sets the WebView to load from the network and ignore its cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Every resource load clears the error flag and shows the spinner, so the error
                // view appears only if no resource load follows the error before the page
                // finishes.
                hasError = false;
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.error).setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (footer != null) {
                    // Item 0 is the close item added in onCreate; it is shown only after a page
                    // finished without error.
                    footer.getMenu().getItem(0).setVisible(!hasError);
                }
                findViewById(R.id.progress).setVisibility(View.GONE);
                findViewById(R.id.webview).setVisibility(hasError ? View.GONE : View.VISIBLE);
                findViewById(R.id.error).setVisibility(hasError ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The message comes from the WebView's description, and onPageFinished later
                // decides whether the error view is visible.
                TextView error = findViewById(R.id.message);
                error.setText(description);
                hasError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloading runs the same progress and error callbacks again.
                webView.reload();
            }
        });
    }
}
