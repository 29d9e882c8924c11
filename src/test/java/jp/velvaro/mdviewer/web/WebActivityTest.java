/*
 * Robolectric tests of WebActivity. ShadowWebView loads nothing, so each test calls the activity's
 * WebViewClient callbacks by hand, in the order a real load would. The tests then check the footer
 * close item, the progress and error views, the result code and back handling.
 */
package jp.velvaro.mdviewer.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import jp.velvaro.cominavi.R;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String URL = "http://localhost/page";

    /**
     * setup() runs create, start and resume, so the first loadUrl has already happened by the time
     * the activity is returned.
     */
    private Activity start(String closeText) {
        return Robolectric.buildActivity(WebActivity.class, WebActivity.createIntent(
                RuntimeEnvironment.getApplication(), Uri.parse(URL), closeText)).setup().get();
    }

    @Test
    public void closeItemAppearsAfterCleanLoadAndReturnsOk() {
        Activity activity = start("閉じる");
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals("Android", shadow.getLastAdditionalHttpHeaders().get("X-Mdviewer-Webview"));
        Toolbar footer = activity.findViewById(R.id.footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Item 0 is the close item. It stays hidden until a page finishes loading without an
        // error.
        MenuItem close = footer.getMenu().getItem(0);
        assertFalse(close.isVisible());

        WebViewClient client = shadow.getWebViewClient();
        client.onLoadResource(webView, URL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        client.onPageFinished(webView, URL);
        assertTrue(close.isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Runs the item's click handling, which must set RESULT_OK and finish the activity.
        footer.getMenu().performIdentifierAction(close.getItemId(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorShowsMessageAndRetryReloads() {
        Activity activity = start("閉じる");
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onLoadResource(webView, URL);
        // The error comes before onPageFinished, as in a real failed load. The finish that follows
        // must not bring back the page or the close item.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", URL);
        client.onPageFinished(webView, URL);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertFalse(((Toolbar) activity.findViewById(R.id.footer)).getMenu().getItem(0).isVisible());

        activity.findViewById(R.id.retry).performClick();
        // Retry must call WebView.reload exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backStepsThroughPageHistoryBeforeLeaving() {
        Activity activity = start(null);
        // A null close text hides the whole footer.
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.webview));
        // With history available, back goes one page back inside the WebView and the activity
        // stays open. Without history, back finishes the activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
