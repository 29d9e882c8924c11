/*
 * Runs the purchase history screen and the downloader against a local ContentServer. The server
 * starts on a free port and reads a JSON file written in setUp that holds one account, three
 * permits and two purchases. setUp also writes the book files the server serves, points
 * MDCMSClient at the server, and resets the profile, database and downloader, so each test starts
 * logged out with an empty library. Tests log in, open PurchaseHistoryActivity and wait on the
 * main looper until its list or error view appears, then tap rows and wait for the book's AppBook
 * status to reach COMPLETE. Some tests use a socket that accepts connections but never answers, to
 * hold a download in the active state.
 */
package jp.velvaro.mdviewer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.afollestad.materialdialogs.MaterialDialog;

import contentserver.ContentServer;
import jp.velvaro.cominavi.R;
import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSClientTest;
import jp.velvaro.mdcms.MDCMSException;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.main.LoginActivity;
import jp.velvaro.mdviewer.viewer.ViewerActivity;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Purchase history and downloads against the content server, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    /**
     * Keys written into the permits; the download test compares the stored right's key,
     * hex-encoded, with KEY1.
     */
    private static final String KEY1 = "00112233445566778899aabbccddeeff", KEY3 = "ffeeddccbbaa99887766554433221100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = folder.newFile("server.json");
        // Permit 0001 has a reading limit and 0002 has none; 0003 is a Sample whose file entry is
        // rewritten to sample.zip.
        String permits = permit("0001", "Product", "t1", KEY1, "2030-01-01 00:00:00") + ","
                + permit("0002", "Product", "t2", KEY1, "") + "," + permit("0003", "Sample", "t3", KEY3, "").replace("book.zip", "sample.zip");
        // reader bought 0001 and 0002, while 0003 appears in no purchase, which
        // bookMissingFromTheAccountIsRefused relies on.
        Files.write(data.toPath(), ("{\"app_id\": \"viewer\", \"checksum_key\": \"k3y\", \"version\": \"1.1.0\","
                + " \"app_require\": \"1.0.0\", \"device_limit\": 2, \"return_url\": \"mdviewer://login\","
                + " \"wrap_key\": \"REPLACE_WITH_32_BYTE_AES_KEY_000\","
                + " \"accounts\": [{\"account\": \"reader\", \"password\": \"pw\"}], \"permits\": [" + permits + "],"
                + " \"purchases\": [{\"account\": \"reader\", \"service_id\": \"s1\", \"permit_id\": \"0001\","
                + " \"download_time\": \"2026-01-02 03:04:05\", \"download_type\": 1},"
                + " {\"account\": \"reader\", \"service_id\": \"s1\", \"permit_id\": \"0002\","
                + " \"download_time\": \"2026-02-03 04:05:06\", \"download_type\": 0}]}").getBytes(StandardCharsets.UTF_8));
        // Each book file is an EPUB-like ZIP with one page the tests read back.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "book.zip")))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            // page.txt is read back through ContentReader after a download, and only its first
            // line is checked.
            zip.putNextEntry(new ZipEntry("page.txt"));
            for (int i = 0; i < 2000; i++) {
                zip.write(("page line " + i + "\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The sample is a pre-paginated right-to-left book built by TestBooks; the sample test
        // waits for its page count.
        TestBooks.write(new File(folder.getRoot(), "sample.zip"), TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), false), Integer.MAX_VALUE);
        startServer();
        // Clearing the profile leaves the client logged out, and a random database name gives each
        // test an empty library.
        MDCMSProfile.getInstance(RuntimeEnvironment.getApplication()).clear();
        DB.initialize(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString());
        ContentsDownloader.init(RuntimeEnvironment.getApplication());
        // Book files outlive a test: the storage AppConfig chose stays for the whole run.
        for (String permitKey : new String[]{"s1/0001", "s1/0002", "s1/0003"}) {
            // Deleting up front keeps a file from an earlier test from marking a book as already
            // COMPLETE.
            AppFile.getBookFile(permitKey).delete();
        }
    }

    @After
    public void tearDown() {
        // Tests that stop the server themselves restart it before ending, so this always stops a
        // running instance.
        server.stop();
    }

    private static String permit(String id, String type, String titleId, String key, String limit) {
        return "{\"service_id\": \"s1\", \"permit_id\": \"" + id + "\", \"permit_type\": \"" + type + "\","
                + " \"permit_name\": \"Vol " + id + "\", \"title_id\": \"" + titleId + "\", \"title_name\": \"Title " + titleId + "\","
                + " \"publisher_id\": \"p1\", \"author_id\": \"a1\", \"author_name\": \"Author\", \"row\": 1,"
                + " \"file\": \"book.zip\", \"key\": \"" + key + "\", \"readinglimit\": \"" + limit + "\"}";
    }

    private void startServer() throws Exception {
        // Port 0 lets the server take a free port. The client config is rebuilt from the new base
        // URL, so a restart points the client at the new port.
        server = new ContentServer(data, 0);
        server.start();
        MDCMSClient.setConfig(new MDCMSStoreConfig(server.getBaseUrl() + "/api", server.getBaseUrl() + "/image", "viewer", "k3y", null));
    }

    private void logIn() throws Exception {
        // Completes the web login as reader and blocks until the client's login finishes.
        MDCMSClientTest.await(MDCMSClient.getInstance(RuntimeEnvironment.getApplication())
                .login(MDCMSClientTest.webLogin(server.getBaseUrl(), "reader", "pw")));
    }

    /** Idles the main looper, where the client and the downloader report, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The assert afterwards fails the test if idleUntil returned without the condition
        // holding.
        MDCMSClientTest.idleUntil(condition);
        assertTrue(condition.getAsBoolean());
    }

    private static ListView openList(boolean secretMode) throws InterruptedException {
        // secret_mode decides whether books on the secret shelf are listed.
        PurchaseHistoryActivity activity = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent().putExtra("secret_mode", secretMode)).setup().get();
        PurchaseHistoryListFragment fragment = (PurchaseHistoryListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The fragment loads asynchronously and is done when it either has an adapter or shows its
        // error view.
        waitFor(() -> fragment.getListAdapter() != null || fragment.getView().findViewById(R.id.error).getVisibility() == View.VISIBLE);
        return fragment.getListView();
    }

    private static View row(ListView list, int position) {
        // ListView children exist only after Robolectric populates them; only then does a position
        // match a child.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean complete(String permitKey) {
        // The two ids are enough for AppBook to report the book's status; permitKey has the form
        // service/permit, so "s1/0001" gives s1 and 0001.
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = permitKey.split("/")[0];
        permit.permit_id = permitKey.split("/")[1];
        return new AppBook(permit).getStatus() == AppBook.Status.COMPLETE;
    }

    /** The port of a socket that takes connections and never answers, so a download stays active. */
    private ServerSocket silentServer() throws Exception {
        // Port 0 picks a free port. The accept loop runs until the socket is closed by the test's
        // try-with-resources, and the exception that close raises ends the thread.
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) socket.accept();
            } catch (Exception e) {
                // closed
            }
        }).start();
        return socket;
    }

    @Test
    public void listShowsBoughtBooksLeavingOutSecretShelfOnes() throws Exception {
        logIn();
        ListView list = openList(false);
        // Both purchases are listed, and the unbought sample is not.
        assertEquals(2, list.getCount());
        View first = row(list, 0);
        assertEquals("Title t1 - Vol 0001", text(first, R.id.title));
        // Row 0's subtitle reads Free, while row 1's shows the author name.
        assertEquals("Free", text(first, R.id.subtitle));
        assertTrue(text(first, R.id.date).contains("26"));
        assertEquals("Author", text(row(list, 1), R.id.subtitle));
        assertEquals(View.VISIBLE, first.findViewById(R.id.download).getVisibility());

        // Putting the first bought book on the secret shelf hides it from the normal list but not
        // from the secret one.
        UserBook userBook = DB.addBookFromPermit(((MDCMSPermit) list.getItemAtPosition(0)));
        ShelfBook.create(DB.getShelves(true).get(0), userBook);
        assertEquals(1, openList(false).getCount());
        assertEquals(2, openList(true).getCount());
    }

    @Test
    public void serverErrorShowsErrorViewAndRetryLoads() throws Exception {
        logIn();
        // With the server stopped, the load fails and the fragment shows its error view with a
        // non-empty message.
        server.stop();
        ListView list = openList(false);
        View root = list.getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.error).getVisibility());
        assertFalse(text(root, R.id.text).isEmpty());

        // Restarts on a new free port; retry must reload the list and hide the error view.
        startServer();
        root.findViewById(R.id.retry).performClick();
        waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals(View.GONE, root.findViewById(R.id.error).getVisibility());
    }

    public static class Selections {
        /**
         * Last BookSelectEvent posted on AppBus while this object was registered.
         */
        BookSelectEvent event;

        @Subscribe
        public void onSelect(BookSelectEvent event) {
            this.event = event;
        }
    }

    @Test
    public void downloadPutsBookOnShelfWithRightAndFinishedRowOpensIt() throws Exception {
        logIn();
        ListView list = openList(false);
        // The download button fetches the book and adds it to the library together with its right.
        row(list, 0).findViewById(R.id.download).performClick();
        waitFor(() -> complete("s1/0001"));

        assertTrue(AppFile.getBookFile("s1/0001").isFile());
        UserBook userBook = DB.findUserBook("s1/0001");
        Right right = userBook.getRight();
        assertEquals(KEY1, org.apache.commons.codec.binary.Hex.encodeHexString(right.getKeyBytes()));
        assertEquals("2030-01-01 00:00:00", right.getExpiration());
        // The book is placed on the first normal shelf, under title t1.
        assertEquals(1, DB.queryShelfBooks(DB.getShelves(false).get(0).getId(), "t1").queryList().size());
        // The key stored in the right opens the downloaded file.
        try (ContentReader reader = ContentReaderFactory.createReader(AppFile.getBookFile("s1/0001"), right.getKeyBytes())) {
            reader.open();
            assertTrue(new String(reader.getItemStream("page.txt").readAllBytes(), StandardCharsets.US_ASCII).startsWith("page line 0\n"));
        }

        View row = row(list, 0);
        // A finished row hides its download button.
        assertEquals(View.GONE, row.findViewById(R.id.download).getVisibility());
        Selections selections = new Selections();
        AppBus.registerSubscriber(selections);
        // The click posts its BookSelectEvent synchronously, so the event is captured between
        // register and unregister, carrying the permit key and the user book id.
        list.performItemClick(row, 0, 0);
        AppBus.unregisterSubscriber(selections);
        assertEquals("s1/0001", selections.event.bookId);
        assertEquals(userBook.getId(), selections.event.id);
    }

    @Test
    public void stopCancelsTheRunningDownload() throws Exception {
        logIn();
        ListView list = openList(false);
        try (ServerSocket silent = silentServer()) {
            // Enqueued directly against the silent socket, so the task connects and stays Active.
            ContentsDownloader.getInstance().enqueue("s1/0002", AppFile.getBookFile("s1/0002"),
                    Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/content"));
            waitFor(() -> ContentsDownloader.getInstance().find("s1/0002").getStatus() == jp.welrovik.contentsdownloader.DLStatus.Active);
            View row = row(list, 1);
            assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
            // Stop removes the task, deletes its temporary file and shows the download button
            // again.
            row.findViewById(R.id.stop).performClick();
            assertNull(ContentsDownloader.getInstance().find("s1/0002"));
            assertFalse(ContentsDownloader.getTempFile(AppFile.getBookFile("s1/0002")).exists());
            assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());
        }
    }

    @Test
    public void cancelAllCancelsEveryTask() throws Exception {
        try (ServerSocket silent = silentServer()) {
            Uri uri = Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/content");
            // Both tasks target the silent socket; cancelAll marks each one Cancelled at once,
            // before either gets an answer.
            ContentDownloadTask first = ContentsDownloader.getInstance().enqueue("s1/0001", AppFile.getBookFile("s1/0001"), uri);
            ContentDownloadTask second = ContentsDownloader.getInstance().enqueue("s1/0002", AppFile.getBookFile("s1/0002"), uri);
            ContentsDownloader.getInstance().cancelAll();
            assertEquals(jp.welrovik.contentsdownloader.DLStatus.Cancelled, first.getStatus());
            assertEquals(jp.welrovik.contentsdownloader.DLStatus.Cancelled, second.getStatus());
        }
    }

    @Test
    public void deletedContentIsOfferedAgainAndResumesFromThePartialFile() throws Exception {
        logIn();
        ListView list = openList(false);
        row(list, 1).findViewById(R.id.download).performClick();
        waitFor(() -> complete("s1/0002"));
        File file = AppFile.getBookFile("s1/0002");
        byte[] whole = Files.readAllBytes(file.toPath());

        // deleteContent removes the file but keeps the user book, so the row offers the download
        // again.
        new AppBook(DB.findUserBook("s1/0002")).deleteContent(true);
        assertFalse(file.exists());
        View row = row(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());

        // A partial file left by an interrupted download: only the rest is fetched and appended.
        byte[] partial = new byte[whole.length / 2];
        // A fill byte unlike the real content shows that the head was kept and not fetched again.
        Arrays.fill(partial, (byte) 7);
        Files.write(ContentsDownloader.getTempFile(file).toPath(), partial);
        row.findViewById(R.id.download).performClick();
        waitFor(() -> complete("s1/0002"));
        byte[] resumed = Files.readAllBytes(file.toPath());
        // Same length, the head exactly as written, and the rest equal to the real file from the
        // same offset on.
        assertEquals(whole.length, resumed.length);
        assertArrayEquals(partial, Arrays.copyOf(resumed, partial.length));
        assertArrayEquals(Arrays.copyOfRange(whole, partial.length, whole.length), Arrays.copyOfRange(resumed, partial.length, whole.length));
    }

    @Test
    public void shelfTapOnABookWithoutItsFileDownloadsIt() throws Exception {
        logIn();
        row(openList(false), 1).findViewById(R.id.download).performClick();
        waitFor(() -> complete("s1/0002"));
        new AppBook(DB.findUserBook("s1/0002")).deleteContent(true);
        assertFalse(complete("s1/0002"));

        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // Posting a BookSelectEvent for a book without its file makes the library download it.
        AppBus.post(new BookSelectEvent(library.get(), DB.findUserBook("s1/0002").getId(), "s1/0002"));
        waitFor(() -> complete("s1/0002"));
        assertTrue(AppFile.getBookFile("s1/0002").isFile());
        library.pause().stop().destroy();
    }

    private static AppBook book(String permitId, MDCMSPermit.Type type) {
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = "s1";
        permit.permit_id = permitId;
        permit.permit_type = type;
        return new AppBook(permit);
    }

    @Test
    public void sampleLinkOpensTheSampleInTheViewerWithoutLoginAndShelf() throws Exception {
        // A sample link handled by LoginActivity must finish and start the viewer without logging
        // in.
        Activity link = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mdviewer://sample?serviceid=s1&permitid=0003"))).create().get();
        waitFor(link::isFinishing);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        ViewerFragment fragment = (ViewerFragment) viewer.getSupportFragmentManager().findFragmentByTag("viewer");
        // The viewer is ready once it counts the TestBooks.COLORS pages; a sample has bookmarks
        // disabled, stays out of the database, and is remembered as the last sample.
        waitFor(() -> fragment.getPageCount() == TestBooks.COLORS.length);
        assertFalse(fragment.getView().findViewById(jp.velvaro.mdbooks.viewer.R.id.bookmark_button).isEnabled());
        assertNull(DB.findUserBook("s1/0003"));
        assertEquals("s1/0003", AppConfig.getInstance(viewer).getLastSampleBookId());
    }

    @Test
    public void bookMissingFromTheAccountIsRefused() throws Exception {
        logIn();
        // Permit 0003 exists on the server, but reader never bought it.
        AppBook notBought = book("0003", MDCMSPermit.Type.Product);
        // With catchErrors the failure shows a dialog whose text contains the detail 4001, the
        // same detail the queue fails with.
        AppSequence sequence = new AppSequence(RuntimeEnvironment.getApplication()).startDownload(notBought).catchErrors();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("4001"));
        dialog.dismiss();
        // await on the queue returns the exception it failed with.
        assertEquals("4001", ((MDCMSException) MDCMSClientTest.await(sequence.getQueue())).getErrorDetail());
        assertNull(DB.findUserBook("s1/0003"));
        // Nothing is stored or queued for the refused book.
        assertNull(ContentsDownloader.getInstance().find("s1/0003"));
    }
}
