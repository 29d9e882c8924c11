/*
 * Exercises the book viewer twice over: as a bare ViewerFragment inside a plain FragmentActivity
 * with a generated test book, and as ViewerActivity started from a tap on a library shelf row.
 * open() builds a five-page book with large solid-colour page images and links, then adds the
 * fragment; settle() lets real threads and the paused looper run and forces layout and drawing.
 * Helpers tap views with synthetic touch events, find the centred page, and dismiss guides. The
 * library tests create a new guest, buy books, capture the intent a row tap starts, and pass it to
 * startViewer, which replaces the shared activity and viewer fields that every helper reads.
 * Native graphics mode lets the decor really draw into bitmaps.
 */
package jp.velvaro.mdviewer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.android.controller.ActivityController;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import contentserver.ContentServer;
import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.viewer.BaseBook;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.DBTest;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.LibraryActivity;
import jp.velvaro.mdviewer.library.ShelfFragment;
import jp.velvaro.mdviewer.main.AppFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
    /**
     * Holds a new file for each open() call; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced by open(), startViewer() and recreation; view(), page() and settle() always act on
     * the latest values.
     */
    FragmentActivity activity;
    ViewerFragment viewer;

    /** The test book with pages large enough for link areas; page 2 links to a web page. */
    void open(String direction) throws Exception {
        // Starts from the pre-paginated test book in the given reading direction, as a mutable map
        // of archive paths to bytes.
        Map<String, byte[]> entries = TestBooks.entries("pre-paginated", direction);
        // Page 2 becomes a copy of page 1 that shows image 2 and points its link at a web address.
        // Page 1 keeps its link to p-3, so a link on index 1 jumps to index 3, while index 2 leads
        // out to the browser.
        entries.put("OEBPS/text/p-2.xhtml", new String(entries.get("OEBPS/text/p-1.xhtml"), StandardCharsets.UTF_8)
                .replace("i-1.png", "i-2.png").replace("p-3.xhtml", "http://example.com/").getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < TestBooks.COLORS.length; i++) {
            // Each page's 8 by 12 size is raised to 600 by 840 so the link areas are large enough
            // to tap; every p-i.xhtml for the COLORS indices must exist, or entries.get returns
            // null and this throws.
            entries.put("OEBPS/text/p-" + i + ".xhtml", new String(entries.get("OEBPS/text/p-" + i + ".xhtml"), StandardCharsets.UTF_8)
                    .replace("width=\"8\" height=\"12\"", "width=\"600\" height=\"840\"").getBytes(StandardCharsets.UTF_8));
            // Replaces each page image with a 600 by 840 PNG filled with that page's colour,
            // matching the new page size.
            BufferedImage image = new BufferedImage(600, 840, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(new Color(TestBooks.COLORS[i]));
            graphics.fillRect(0, 0, 600, 840);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            entries.put("OEBPS/image/i-" + i + ".png", png.toByteArray());
        }
        File file = TestBooks.write(folder.newFile(), TestBooks.zip(entries, false), Integer.MAX_VALUE);
        // A new host activity on every open, so a second open sees only state that was saved: the
        // guide shown once and the toolbar's place.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        viewer = ViewerFragment.newInstance(new BaseBook(file.getPath(), null), new ViewerConfig.Builder()
                .setBookmarkButtonModeFixed(ViewerConfig.BookmarkButtonMode.ENABLE).build());
        // The "viewer" tag is the same one startViewer uses to find the fragment inside
        // ViewerActivity.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer, "viewer").commit();
        settle();
    }

    /**
     * Six rounds, each with 100 ms of real sleep for background threads plus 300 ms of looper
     * time, 1.8 seconds of looper time in total, so page loading, animations and delayed posts
     * finish.
     */
    void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            View decor = activity.getWindow().getDecorView();
            // the system answers a change of the bars' flags
            decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
            // Drawing into an offscreen bitmap forces a full draw pass; createBitmap throws if the
            // decor has not been laid out to a non-zero size.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    <T extends View> T view(int id) {
        // Searches only the fragment's view; the result is cast unchecked to the caller's type.
        return viewer.getView().findViewById(id);
    }

    Fragment guide() {
        Fragment guide = viewer.getChildFragmentManager().findFragmentById(R.id.guide_container);
        // A guide sits in one of two containers; the first is checked before the vertical one.
        return guide != null ? guide : viewer.getChildFragmentManager().findFragmentById(R.id.vertical_guide_container);
    }

    /** Taps each guide shown away, as a user does. */
    void closeGuides() throws Exception {
        // Keeps tapping while any guide is present, because closing one can be followed by
        // another; a guide that ignored the click would keep this loop going.
        for (Fragment guide; (guide = guide()) != null; ) {
            guide.getView().performClick();
            settle();
        }
    }

    /**
     * A down and an up at the same point 50 ms apart with no meta state, which reaches the view as
     * a tap.
     */
    static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view of the page in the middle of the screen. */
    ViewGroup page() {
        // The page container's first child is the RecyclerView of pages; the page under its centre
        // is the one shown, or null if none is there.
        RecyclerView pages = (RecyclerView) ((ViewGroup) view(R.id.page_container)).getChildAt(0);
        return (ViewGroup) pages.findChildViewUnder(pages.getWidth() / 2f, pages.getHeight() / 2f);
    }

    /** Taps the page at x (0..1 of its width), in the middle of its height. */
    void tapPage(float x) throws Exception {
        View image = page().findViewWithTag("imageView");
        // x is a fraction of the image width, so 0.05 taps near the left edge and 0.95 near the
        // right.
        tap(image, image.getWidth() * x, image.getHeight() / 2f);
        settle();
    }

    /** Taps the link area of the page shown, once the page has placed it. */
    void tapLink() throws Exception {
        ViewGroup links = null;
        // The link areas are the second child of the image's parent and fill in only after the
        // page is placed. This waits up to ten settle rounds, then taps the first area at (1, 1)
        // inside its bounds; if none appear, links stays null or empty and the tap throws.
        for (int i = 0; i < 10 && (links == null || links.getChildCount() == 0); i++) {
            settle();
            links = (ViewGroup) ((ViewGroup) page().findViewWithTag("imageView").getParent()).getChildAt(1);
        }
        tap(links.getChildAt(0), 1, 1);
        settle();
    }

    @Test
    public void guideShowsOnceAndATapClosesIt() throws Exception {
        open("rtl");
        // The first open shows the guide.
        assertNotNull(guide());
        assertEquals(View.VISIBLE, view(R.id.guide_container).getVisibility());
        closeGuides();
        assertNull(guide());

        // A second open on a new activity shows no guide, so the fact that it was seen outlives
        // the activity.
        open("rtl");
        assertNull(guide());
    }

    @Test
    public void menuPageTurnsSeekAndSpread() throws Exception {
        open("rtl");
        closeGuides();
        TextView label = view(R.id.page_number);
        // The label counts from 1: index 0 of five pages reads "1/5".
        assertEquals("1/5", label.getText().toString());
        assertEquals(View.GONE, view(R.id.header_bar).getVisibility());

        // A tap in the middle toggles the header and footer bars, and showing them can bring up
        // another guide.
        tapPage(0.5f);
        assertEquals(View.VISIBLE, view(R.id.header_bar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.footer_bar).getVisibility());
        closeGuides();
        tapPage(0.5f);
        assertEquals(View.GONE, view(R.id.header_bar).getVisibility());

        // right to left: the left edge goes on, the right edge back
        tapPage(0.05f);
        assertEquals(1, viewer.getPageIndex());
        assertEquals("2/5", label.getText().toString());
        assertEquals(1, ((SeekBar) view(R.id.seek_bar)).getProgress());
        tapPage(0.95f);
        assertEquals(0, viewer.getPageIndex());

        SeekBar seekBar = view(R.id.seek_bar);
        // Calls the seek listener directly with fromUser true; progress 3 moves to index 3, shown
        // as "4/5".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        settle();
        assertEquals(3, viewer.getPageIndex());
        assertEquals("4/5", label.getText().toString());

        ToggleImageButton spread = view(R.id.spread_button);
        spread.performClick();
        settle();
        assertTrue(spread.isChecked());
    }

    @Test
    public void verticalToolbarDragSnapsAndKeepsItsPlace() throws Exception {
        open("rtl");
        closeGuides();
        tapPage(0.5f);
        closeGuides();
        View toolbar = view(R.id.vertical_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        long time = SystemClock.uptimeMillis();
        // A drag far past the top edge; on release the toolbar snaps instead of staying where the
        // finger left it.
        toolbar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        toolbar.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10, -1000, 0));
        toolbar.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 10, -1000, 0));
        // Expected offset, for example (320 - 48) / 2 = 136 for a 320-pixel footer and a 48-pixel
        // toolbar, within half a pixel.
        int snapped = (view(R.id.footer_bar).getWidth() - toolbar.getHeight()) / 2;
        assertEquals(snapped, toolbar.getTranslationX(), 0.5f);

        // A new open restores the same offset, so the snapped place is saved.
        open("rtl");
        assertEquals(snapped, view(R.id.vertical_toolbar).getTranslationX(), 0.5f);
    }

    @Test
    public void tableOfContentsJumpsToItsPage() throws Exception {
        open("rtl");
        closeGuides();
        view(R.id.navigation_button).performClick();
        settle();
        TabLayout tabs = view(R.id.navigation_tabs);
        assertEquals("Contents", tabs.getTabAt(0).getText().toString());
        ListView toc = viewer.getView().findViewById(android.R.id.list);
        // Two table-of-contents rows; the second is titled "Chapter 1" and points at index 1.
        assertEquals(2, toc.getCount());
        assertEquals("Chapter 1", ((TextView) toc.getChildAt(1).findViewById(R.id.toc_title)).getText().toString());

        toc.performItemClick(toc.getChildAt(1), 1, 1);
        settle();
        assertEquals(1, viewer.getPageIndex());
        // Picking an entry also closes the navigation screen.
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.navigation_container));
    }

    @Test
    public void linksJumpWithBackOrAskBeforeTheBrowser() throws Exception {
        open("ltr");
        closeGuides();
        viewer.setPageIndex(1);
        settle();
        View back = view(R.id.back_button);
        // With no link followed yet, the back button starts disabled.
        assertFalse(back.isEnabled());

        tapLink();
        // The internal link on index 1 jumps to index 3 and enables back; back returns to index 1
        // and disables it again.
        assertEquals(3, viewer.getPageIndex());
        assertTrue(back.isEnabled());
        back.performClick();
        settle();
        assertEquals(1, viewer.getPageIndex());
        assertFalse(back.isEnabled());

        viewer.setPageIndex(2);
        settle();
        tapLink();
        // The external link on index 2 asks first; confirming starts an ACTION_VIEW intent for the
        // page's web address.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open this link in the browser?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/", browser.getDataString());
    }

    /** Taps the row of the library's shelf; returns the activity the tap started. */
    Intent tapShelfRow(LibraryActivity library, int position) {
        // Lays out each ShelfFragment's list at 320 by 470 so the row's holder exists, then clicks
        // it. The return value is null when the tap started nothing, as in the expired-limit test.
        for (Fragment f : library.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShelfFragment) {
                RecyclerView list = f.getView().findViewById(jp.velvaro.cominavi.R.id.recyclerView);
                list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 320, 470);
                list.findViewHolderForAdapterPosition(position).itemView.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(library).getNextStartedActivity();
    }

    /** A bought book on the guest's shelf, with its right and its downloaded file. */
    static UserBook buy(String permitId, int row) throws Exception {
        // Adds the permit's book to the current user's shelf at the given row and gives it a right
        // under TestBooks.KEY.
        UserBook book = DB.addBookFromPermit(DBTest.permit(permitId, "t1", "b", "au1", "b", row));
        DB.addRight(TestBooks.KEY, "", book);
        File file = AppFile.getBookFile(book.getBookId());
        file.getParentFile().mkdirs();
        // Writes the pre-paginated right-to-left test book to the path AppFile gives for the
        // book's id, the file the viewer then opens.
        TestBooks.write(file, TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), true), Integer.MAX_VALUE);
        return book;
    }

    ActivityController<ViewerActivity> startViewer(Intent intent) throws Exception {
        // Fails fast if the tap started something other than ViewerActivity; a null intent throws
        // here.
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        activity = controller.get();
        // Finds the fragment by the "viewer" tag because the activity creates it; settle and
        // closeGuides then leave the viewer with no guide in the way.
        viewer = (ViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
        settle();
        closeGuides();
        return controller;
    }

    /** A new guest's library holding book 1, bought. */
    LibraryActivity libraryWithOneBook() throws Exception {
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        buy("1", 1);
        return Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    @Test
    public void shelfTapOpensTheBookAndCloseKeepsThePageForTheResumeOffer() throws Exception {
        LibraryActivity library = libraryWithOneBook();

        ActivityController<ViewerActivity> controller = startViewer(tapShelfRow(library, 0));
        // The test book has five pages and a first open starts at index 0.
        assertEquals(5, viewer.getPageCount());
        assertEquals(0, viewer.getPageIndex());
        viewer.setPageIndex(2);
        settle();
        // Closing at index 2 finishes the activity and keeps that page for the next open.
        view(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        startViewer(tapShelfRow(library, 0));
        // The reopened book resumes at index 2, and the offer names page 3, the 1-based number;
        // its act_first button jumps back to index 0.
        assertEquals(2, viewer.getPageIndex());
        TextView offer = activity.findViewById(jp.velvaro.cominavi.R.id.snackbar_title);
        assertEquals("3 ページから", offer.getText().toString());
        activity.findViewById(jp.velvaro.cominavi.R.id.act_first).performClick();
        settle();
        assertEquals(0, viewer.getPageIndex());
    }

    @Test
    public void lastPageOffersTheNextVolumeWhichOpensAtItsStart() throws Exception {
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        // Two books of series t1 are bought, and the one that row 0 opens has book 3 as its next
        // volume.
        buy("3", 2);
        buy("1", 1);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        startViewer(tapShelfRow(library, 0));

        // Index 4 is the last of five pages, which brings up the end sheet of four items; item 2
        // opens the next volume.
        viewer.setPageIndex(4);
        settle();
        BottomSheetDialog end = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView items = end.findViewById(jp.velvaro.cominavi.R.id.listViewBottomSheet);
        assertEquals(4, items.getCount());
        assertEquals("Open the next volume", items.getItemAtPosition(2));
        // Clicks by position with a null view and finishes this viewer.
        items.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next viewer is flagged with isNext, and it opens at index 0 rather than at any saved
        // page.
        assertTrue(next.getBooleanExtra("isNext", false));
        assertEquals("Series t1 Book 3", ((ViewerBook) next.getSerializableExtra("book")).getName());
        startViewer(next);
        assertEquals(0, viewer.getPageIndex());
    }

    @Test
    public void anExpiredReadingLimitKeepsTheBookClosedAndSaysWhy() throws Exception {
        // A data file for a local ContentServer with no accounts, permits or purchases, which the
        // viewer's store client is pointed at.
        File data = folder.newFile();
        Files.write(data.toPath(), ("{\"app_id\": \"viewer\", \"checksum_key\": \"k3y\", \"version\": \"1.1.0\","
                + " \"app_require\": \"1.0.0\", \"accounts\": [], \"permits\": [], \"purchases\": []}").getBytes(StandardCharsets.UTF_8));
        ContentServer server = new ContentServer(data, 0);
        server.start();
        try {
            MDCMSClient.setConfig(new MDCMSStoreConfig(server.getBaseUrl() + "/api", server.getBaseUrl() + "/image", "viewer", "k3y", null));
            DB.switchUser(UUID.randomUUID().toString());
            DB.switchUser(null);
            // Gives the book a right whose reading limit has already passed.
            DB.addRight(TestBooks.KEY, "2020-01-01 00:00:00", buy("1", 1));
            LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();

            // The tap starts no activity. The message dialog arrives asynchronously, so this polls
            // up to 300 times, 10 ms apart, idling the looper between checks.
            assertNull(tapShelfRow(library, 0));
            for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("閲覧期限が過ぎています", dialog.getTitleView().getText().toString());
            assertNull(shadowOf(library).getNextStartedActivity());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void backClosesOnlyTheNavigationScreenWhichOutlivesARotation() throws Exception {
        LibraryActivity library = libraryWithOneBook();
        ActivityController<ViewerActivity> controller = startViewer(tapShelfRow(library, 0));
        // The middle tap shows the menus and a guide, which stays open here.
        tapPage(0.5f);
        Fragment shownGuide = guide();
        assertNotNull(shownGuide);
        view(R.id.navigation_button).performClick();
        settle();
        // Back closes only the navigation screen; the same guide instance is still shown, so back
        // did not reach it or the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertNull(viewer.getChildFragmentManager().findFragmentById(R.id.navigation_container));
        assertEquals(shownGuide, guide());

        closeGuides();
        view(R.id.navigation_button).performClick();
        settle();
        // Recreating with navigation open restores it with its Contents tab; the viewer must be
        // looked up again because recreation makes new instances.
        activity = controller.recreate().get();
        viewer = (ViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
        settle();
        assertEquals("Contents", ((TabLayout) view(R.id.navigation_tabs)).getTabAt(0).getText().toString());
    }

    /** The bookmark grid of the navigation screen. */
    GridView bookmarks() throws Exception {
        // Opens navigation, selects its second tab and returns the GridView among the pager's
        // children, or null if there is none.
        view(R.id.navigation_button).performClick();
        settle();
        ((TabLayout) view(R.id.navigation_tabs)).getTabAt(1).select();
        settle();
        ViewGroup pager = view(R.id.navigation_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof GridView) {
                return (GridView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void bookmarkButtonTogglesThePageAndTheListJumpsAndDeletesKeptForTheBook() throws Exception {
        LibraryActivity library = libraryWithOneBook();
        ActivityController<ViewerActivity> controller = startViewer(tapShelfRow(library, 0));
        ToggleImageButton bookmark = view(R.id.bookmark_button);
        viewer.setPageIndex(2);
        settle();
        bookmark.performClick();
        // Adding a bookmark checks the button and shows a toast; the state is kept per page, so
        // index 3 is unchecked.
        assertTrue(bookmark.isChecked());
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        viewer.setPageIndex(3);
        settle();
        assertFalse(bookmark.isChecked());
        // The bookmark outlives destroying the viewer: the reopened book lists one bookmark.
        controller.pause().stop().destroy();

        startViewer(tapShelfRow(library, 0));
        viewer.setPageIndex(0);
        settle();
        GridView grid = bookmarks();
        assertEquals(1, grid.getCount());
        // Clicking the bookmark jumps to index 2, where the button is checked again.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals(2, viewer.getPageIndex());
        bookmark = view(R.id.bookmark_button);
        assertTrue(bookmark.isChecked());

        grid = bookmarks();
        // A long click asks before deleting; confirming empties the grid and unchecks the button
        // for the page shown.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, grid.getCount());
        assertFalse(bookmark.isChecked());
    }

    @Test
    public void anUnsupportedBookShowsTheErrorAndCloses() throws Exception {
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        UserBook book = buy("1", 1);
        // Overwrites the downloaded file with a book built with a null layout, which the viewer
        // reports with an error dialog.
        TestBooks.write(AppFile.getBookFile(book.getBookId()), TestBooks.zip(TestBooks.entries(null, "rtl"), true), Integer.MAX_VALUE);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        startViewer(tapShelfRow(library, 0));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Dismissing the error closes the viewer.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
