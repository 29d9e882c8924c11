/*
 * Checks MDCMSClient's calls against a real ContentServer: web-form login and its return link,
 * checking and ending a login, version and update checks, error codes, and redirects. Each server
 * reads a JSON data file that sets the protocol version, the required app version and one account,
 * and startServer() points the client's static config at it. Results come back as jdeferred
 * promises whose callbacks run on the main looper, so await() and idleUntil() idle that looper
 * until the promise settles. Restarting the server from its data file is how tests make it forget
 * sessions or change versions.
 */
package jp.velvaro.mdcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import contentserver.ContentServer;
import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdviewer.App;
import jp.velvaro.mdviewer.about.AboutActivity;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.main.LoginActivity;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The client's jobs against the content server, started on a free port; without the app's own start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MDCMSClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private MDCMSClient client;
    private MDCMSProfile profile;

    @Before
    public void setUp() throws Exception {
        // Both are per-application singletons. The profile is reset so each test starts logged out
        // with no update pending.
        client = MDCMSClient.getInstance(RuntimeEnvironment.getApplication());
        profile = MDCMSProfile.getInstance(RuntimeEnvironment.getApplication());
        profile.clear();
        profile.setNeedUpdate(false);
        // Protocol 1.1.0 and required app 1.0.0 are the baseline most tests use.
        startServer("1.1.0", "1.0.0", "/api");
    }

    @After
    public void tearDown() {
        // Stops the server the test started last; tests that restart it stop the earlier one
        // themselves.
        server.stop();
    }

    /** Starts a server whose data file gives this protocol version and required app version. */
    private void startServer(String version, String appRequire, String apiPath) throws Exception {
        File data = folder.newFile();
        // The checksum key here must match the one in the client config set below;
        // retcodeErrorFailsButKeepsLogin breaks exactly that match.
        Files.write(data.toPath(), ("{\"app_id\": \"viewer\", \"checksum_key\": \"k3y\", \"version\": \"" + version + "\","
                + " \"app_require\": \"" + appRequire + "\", \"device_limit\": 2, \"return_url\": \"mdviewer://login\","
                + " \"wrap_key\": \"REPLACE_WITH_32_BYTE_AES_KEY_000\","
                + " \"accounts\": [{\"account\": \"reader\", \"password\": \"pw\"}], \"permits\": [], \"purchases\": []}")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which getBaseUrl() then reports.
        server = new ContentServer(data, 0);
        server.start();
        // The API is at the given path and images under /image, with the app id and checksum key
        // matching the data file.
        MDCMSClient.setConfig(new MDCMSStoreConfig(server.getBaseUrl() + apiPath, server.getBaseUrl() + "/image", "viewer", "k3y", null));
    }

    /** Logs in on the server's web form and returns the assertion id of the return link. */
    public static String webLogin(String baseUrl, String account, String password) throws Exception {
        // Redirects aren't followed, so the login answer's Location header can be read.
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        Request request = new Request.Builder().url(baseUrl + "/viewer/mdviewer/login")
                .post(new FormBody.Builder().add("account", account).add("password", password).build()).build();
        try (Response response = browser.newCall(request).execute()) {
            // The assertion id rides on the query of the return link the server redirects to.
            return Uri.parse(response.header("Location")).getQueryParameter("assertionid");
        }
    }

    /** Idles the main looper (the client's callbacks are posted there) until done holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after done holds runs anything posted by the step that ended the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The promise's result or failure. */
    public static <D> Object await(Promise<D, Exception, Void> promise) throws InterruptedException {
        final Object[] outcome = new Object[1];
        // Whichever callback fires stores the outcome, so callers tell success from failure by its
        // type.
        promise.done(r -> outcome[0] = r).fail(e -> outcome[0] = e);
        idleUntil(() -> !promise.isPending());
        return outcome[0];
    }

    private void logIn() throws Exception {
        // Logs in on the web form, then hands the resulting assertion id to the client.
        Object result = await(client.login(webLogin(server.getBaseUrl(), "reader", "pw")));
        assertTrue(result instanceof MDCMSResult);
    }

    /**
     * Runs with the app's own Application here, unlike the plain one the class uses by default.
     */
    @Test
    @Config(application = App.class)
    public void returnLinkOfWebLoginLogsIn() throws Exception {
        String assertionId = webLogin(server.getBaseUrl(), "reader", "pw");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mdviewer://login?assertionid=" + assertionId));
        // The activity takes the link from its intent and finishes once the login completes.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, link).create().get();
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals("reader", profile.getAccount());
        assertEquals(assertionId, profile.getAssertionId());
        // The database's current user follows the hash of the logged-in account.
        assertEquals(profile.getAccountHash(), DB.getCurrentUserId());
        // An assertion id is good for one login only: the refusal is shown, and the link closes with it.
        profile.clear();
        activity = Robolectric.buildActivity(LoginActivity.class, link).create().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The refusal's error detail appears in the dialog text.
        assertTrue(dialog.getContentView().getText().toString().contains("1006"));
        // The activity waits on the dialog and finishes only after it is dismissed.
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertFalse(profile.isLoggedIn());
    }

    @Test
    public void checkLoginKeepsKnownLoginAndClearsForgottenOne() throws Exception {
        logIn();
        assertTrue(await(client.checkLogin()) instanceof MDCMSResult);
        assertTrue(profile.isLoggedIn());

        // A server started again from its data file no longer knows the session.
        server.stop();
        startServer("1.1.0", "1.0.0", "/api");
        // The restarted server refuses the old session, and the client then clears the profile.
        assertEquals("1006", ((MDCMSException) await(client.checkLogin())).getErrorDetail());
        assertFalse(profile.isLoggedIn());
    }

    @Test
    @Config(application = App.class)
    public void logoutFromAboutAsksFirstAndClearsLoginWhateverTheAnswer() throws Exception {
        logIn();
        assertEquals(MDCMSResult.Login.Logout, ((MDCMSResult) await(client.logout())).login);
        assertFalse(profile.isLoggedIn());
        // A second logout, made while already logged out, fails.
        assertTrue(await(client.logout()) instanceof MDCMSException);

        logIn();
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView list = about.findViewById(android.R.id.list);
        // A ListView makes its rows only during layout, so the list is measured and laid out by
        // hand at 320x2000.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        // Row 1 is the logout entry.
        View row = list.getChildAt(1);
        assertEquals(about.getString(R.string.logout), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The click only asks; the login stays until the dialog is answered.
        assertTrue(profile.isLoggedIn());
        // With the server stopped the logout request fails, yet confirming still clears the login.
        server.stop();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(about::isFinishing);
        assertFalse(profile.isLoggedIn());
    }

    @Test
    @Config(application = App.class)
    public void requiredUpdateOpensUpdateScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App version 1.2.2 meets the required 1.0.0.
        assertTrue(await(client.checkVersion("1.2.2")) instanceof MDCMSResult);
        assertFalse(profile.isNeedUpdate());
        server.stop();
        // Now the server requires 2.0.0, above the app's 1.2.2.
        startServer("1.1.0", "2.0.0", "/api");
        assertTrue(await(client.checkVersion("1.2.2")) instanceof MDCMSResult);
        // The check itself still succeeds, but it flags an update and starts the update screen.
        assertTrue(profile.isNeedUpdate());

        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(NeedUpdateActivity.class.getName(), update.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NeedUpdateActivity.class, update).create().get();
        // The screen's button opens a store page for the app's package.
        activity.findViewById(R.id.button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("jp.velvaro.cominavi", store.getData().getQueryParameter("id"));
    }

    @Test
    public void newerProtocolVersionFailsEveryCall() throws Exception {
        server.stop();
        // The server now speaks 1.2.0, newer than the 1.1.0 used elsewhere.
        startServer("1.2.0", "1.0.0", "/api");
        assertTrue(await(client.checkVersion("1.2.2")) instanceof MDCMSException);
        // The failure also flags the app as needing an update.
        assertTrue(profile.isNeedUpdate());
    }

    @Test
    public void retcodeErrorFailsButKeepsLogin() throws Exception {
        logIn();
        // Same server, but with a checksum key that doesn't match the data file's.
        MDCMSClient.setConfig(new MDCMSStoreConfig(server.getBaseUrl() + "/api", "", "viewer", "wrong key", null));
        assertEquals("2001", ((MDCMSException) await(client.checkLogin())).getErrorDetail());
        // The call fails with the asserted detail, yet the login is kept.
        assertTrue(profile.isLoggedIn());
    }

    @Test
    public void redirectIsSentAgainWithItsBody() throws Exception {
        // The former path answers 307 with a Location relative to the request.
        server.stop();
        // The client is pointed at /cms. The login only succeeds if the client sends the POST
        // again, body included, to the redirect target.
        startServer("1.1.0", "1.0.0", "/cms");
        logIn();
        assertEquals("reader", profile.getAccount());
    }
}
