/*
 * Drives LibraryActivity under Robolectric against a small guest library of three books in two
 * series. The tests cover shelf tabs, grid and list layouts, sorting and grouping from the footer,
 * selection through the action mode, moves to other shelves and the secret shelf, deletion, drag
 * reordering and recreation. Each test calls start or startInListLayout to build the activity. The
 * helpers then find the shelf in view, lay out its RecyclerView by hand so rows exist, and click
 * footer entries, dialog items or action mode items. Work is posted to the paused main looper, so
 * every interaction idles it before asserting, and tearDown closes whatever controller the last
 * start left.
 */
package jp.velvaro.mdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.DBTest;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.main.AppFile;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Set by start and replaced on every restart, so a test that restarts must destroy the earlier
     * controller itself, as startShowsTheNormalShelvesAndRemembersTheLastOne does.
     */
    private ActivityController<LibraryActivity> controller;
    private LibraryActivity activity;

    @Before
    public void setUp() {
        // DB keeps its user across tests: pass through another user so the guest gets its rows in
        // this test's fresh database.
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        // Series t1 (read "b", author read "b"): Book 1, Book 3; series t2 (read "a", author "c"): Book 2.
        DB.addBookFromPermit(DBTest.permit("1", "t1", "b", "au1", "b", 1));
        DB.addBookFromPermit(DBTest.permit("2", "t2", "a", "au2", "c", 1));
        // In the default list order these come back in reverse of how they are added here, as
        // toolbarTogglesGridAndList asserts.
        DB.addBookFromPermit(DBTest.permit("3", "t1", "b", "au1", "b", 2));
    }

    @After
    public void tearDown() {
        // Null when a test failed before start; otherwise it is the controller built last, the
        // only one still alive.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void start() {
        // setup runs create, start, post-create, resume and visible, so the pager and its
        // fragments are attached before idle lets their posted loading finish.
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void startInListLayout() {
        start();
        // The toolbar item switches the shelf from the grid (ShelfLayoutManager) to a linear list;
        // rows() and the row positions in the tests assume the list.
        shadowOf(activity).clickMenuItem(R.id.layout_mode);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks those tasks post, so
        // fragment transactions and adapter updates land before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shelf fragment in view: the series view when open, else the current page. */
    private ShelfFragment shelf() {
        // A series opened from a grouped shelf sits on top under its own tag and wins over the
        // pager's pages.
        Fragment series = activity.getSupportFragmentManager().findFragmentByTag(ShelfFragment.TAG_SERIES);
        if (series != null) return (ShelfFragment) series;
        // Otherwise it is the page whose shelfId equals the current shelf held by LibraryData; the
        // pager keeps neighbouring pages alive, so the first ShelfFragment found could be the
        // wrong one.
        long shelfId = LibraryData.get(activity).getShelfId();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShelfFragment && ((ShelfFragment) f).shelfId == shelfId) return (ShelfFragment) f;
        }
        // Reached only when no page for the current shelf exists, and list() would then fail with
        // a NullPointerException.
        return null;
    }

    private RecyclerView list() {
        return shelf().getView().findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Nothing performs a real layout pass here, so the list is measured and laid out at a
        // fixed 320 by 470 to bind view holders; a position with no bound holder makes itemView
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the list rows, comma separated. */
    private String rows() {
        List<String> texts = new ArrayList<>();
        // row(i) lays the list out again on every call, so the texts reflect the adapter after any
        // change made since the last layout.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(i).findViewById(R.id.text)).getText().toString());
        }
        return String.join(",", texts);
    }

    private void tapFooter(int index) {
        ((ViewGroup) activity.findViewById(R.id.footerContainer)).findViewWithTag(index).performClick();
        idle();
    }

    private static MaterialDialog dialog() {
        // The newest dialog in the process; callers use it right after the tap that opened it,
        // because older dialogs are still tracked behind it.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int index) {
        MaterialDialog dialog = dialog();
        // The dialog's item list is a support-library RecyclerView, not the androidx class used
        // for the shelf, so it is typed accordingly.
        android.support.v7.widget.RecyclerView items = dialog.getRecyclerView();
        // Same manual layout as row(): the items need bound holders before a click can reach them.
        items.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 300, 400);
        items.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    private ActionMode actionMode() throws Exception {
        // actionMode is private in ShelfFragment, so it is read by reflection from the shelf in
        // view; null means selection mode is off.
        Field field = ShelfFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(shelf());
    }

    private void tapActionItem(int id) throws Exception {
        // Invokes the item through the action mode's own menu, as a tap would, then idles for the
        // resulting updates.
        actionMode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Puts the book's file where a download leaves it. */
    private static File downloaded(String bookId) throws Exception {
        // The path comes from AppFile, the same place the app looks for a downloaded book.
        // createNewFile asserts that the file was absent, so a file left behind by an earlier test
        // fails here.
        File file = AppFile.getBookFile(bookId);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tabs);
    }

    @Test
    public void startShowsTheNormalShelvesAndRemembersTheLastOne() {
        // A second normal shelf beside the one that holds the three books from setUp.
        Shelf second = DB.getOrCreateShelf(false);
        second.name = "Second";
        second.save();

        start();
        assertEquals(2, tabs().getTabCount());
        assertEquals("本棚", tabs().getTabAt(0).getText().toString());
        assertEquals("Second", tabs().getTabAt(1).getText().toString());
        assertEquals(3, list().getAdapter().getItemCount());

        // Selecting the tab makes it the current shelf in LibraryData; the new page has no books.
        tabs().getTabAt(1).select();
        idle();
        assertEquals(second.getId(), LibraryData.get(activity).getShelfId());
        assertEquals(0, list().getAdapter().getItemCount());

        // After a full destroy and restart, the pager must reopen on the remembered second page.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void toolbarTogglesGridAndList() {
        start();
        // A fresh start shows the grid; the same toolbar item then switches to the list.
        assertTrue(list().getLayoutManager() instanceof ShelfLayoutManager);

        shadowOf(activity).clickMenuItem(R.id.layout_mode);
        idle();
        assertFalse(list().getLayoutManager() instanceof ShelfLayoutManager);
        assertTrue(list().getLayoutManager() instanceof LinearLayoutManager);
        // Default order: Book 3, Book 2, Book 1.
        assertEquals("Series t1 Book 3,Series t2 Book 2,Series t1 Book 1", rows());
    }

    @Test
    public void footerSortsTheShelf() {
        startInListLayout();

        tapFooter(0);
        // Item 1 sorts by title reading, so t2 ("a") comes before t1 ("b"), and within t1 Book 1
        // comes before Book 3.
        assertEquals("[標準, タイトル順, 著者順, 追加順]", dialog().getItems().toString());
        choose(1);
        assertEquals("Series t2 Book 2,Series t1 Book 1,Series t1 Book 3", rows());
        // The footer entry then shows the chosen sort's name instead of the default.
        Object footerText = ((TextView) ((ViewGroup) activity.findViewById(R.id.footerContainer)).findViewWithTag(0)).getText();
        assertEquals("タイトル順", footerText.toString());

        tapFooter(0);
        // Item 2 sorts by author reading: t1's author "b" comes before t2's "c", giving both t1
        // books first.
        choose(2);
        assertEquals("Series t1 Book 1,Series t1 Book 3,Series t2 Book 2", rows());
    }

    @Test
    public void groupBySeriesAndOpenOne() {
        startInListLayout();

        tapFooter(1);
        // Grouping by series folds the three books into one row per series.
        choose(1);
        assertEquals(2, list().getAdapter().getItemCount());

        // The test doesn't pin the order of the series rows, so t1's row is located by its title.
        int t1 = rows().startsWith("Series t1") ? 0 : 1;
        row(t1).performClick();
        idle();
        assertEquals("Series t1", activity.getTitle().toString());
        // Inside a series the rows may carry the series prefix, so it is stripped before
        // comparing.
        assertEquals("Book 1,Book 3", rows().replace("Series t1 ", ""));

        // Back pops the series fragment and the title returns from the series name to the app
        // name.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ShelfFragment.TAG_SERIES));
        assertEquals("Cominavi", activity.getTitle().toString());
    }

    @Test
    public void coverShowsWhetherTheBookIsDownloaded() throws Exception {
        downloaded("12/2");

        startInListLayout();
        // In the default order, row 0 is Book 3 and row 1 is Book 2; the two rows' progress
        // backgrounds take different levels depending on whether the placed file exists.
        assertEquals(-1, row(0).findViewById(R.id.progress).getBackground().getLevel());
        assertEquals(361, row(1).findViewById(R.id.progress).getBackground().getLevel());
    }

    @Test
    public void pullToRefreshStopsTheSpinner() throws Exception {
        start();
        SwipeRefreshLayout refresh = shelf().getView().findViewById(R.id.refresh);
        // The refresh listener is private to SwipeRefreshLayout; calling it directly stands in for
        // a pull gesture, which is not simulated.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle();
        // The shelf's refresh handler must clear the spinner once its posted work has run.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void selectFromToolbarCountsAndSelectsAll() throws Exception {
        startInListLayout();
        // Selection started from the toolbar begins with the first row already selected, hence the
        // count of one.
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        assertEquals("1冊選択", actionMode().getTitle().toString());
        assertTrue(row(0).isActivated());

        // In selection mode a click toggles a row instead of opening the book.
        row(2).performClick();
        idle();
        assertEquals("2冊選択", actionMode().getTitle().toString());
        // selection_all shows while some rows are still unselected; once all are selected,
        // unselection_all takes its place.
        assertTrue(actionMode().getMenu().findItem(R.id.selection_all).isVisible());

        tapActionItem(R.id.selection_all);
        assertEquals("3冊選択", actionMode().getTitle().toString());
        assertTrue(actionMode().getMenu().findItem(R.id.unselection_all).isVisible());

        // Clearing every selection ends the action mode altogether.
        tapActionItem(R.id.unselection_all);
        assertNull(actionMode());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void longPressSelectsWhenSortedOtherThanDefault() throws Exception {
        startInListLayout();
        tapFooter(0);
        // A non-default sort is chosen first, because in the default sort a long press starts a
        // drag instead, as dragReordersInTheDefaultSort shows.
        choose(1);

        row(1).performLongClick();
        idle();
        assertEquals("1冊選択", actionMode().getTitle().toString());
        // A second long press on the only selected row deselects it, and the mode ends.
        row(1).performLongClick();
        idle();
        assertNull(actionMode());
    }

    @Test
    public void moveSelectedBooksToAnotherShelf() throws Exception {
        Shelf second = DB.getOrCreateShelf(false);
        second.name = "Second";
        second.save();
        startInListLayout();
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();

        // Move starts ShelfSelectActivity for a result; the test answers it by hand with the
        // chosen shelf's id under current_shelf_id.
        tapActionItem(R.id.move);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShelfSelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("current_shelf_id", second.getId()));
        idle();

        // After the move the mode ends and the pager follows to the target shelf, which now holds
        // only the selected first row, Book 3.
        assertNull(actionMode());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Series t1 Book 3", rows());
    }

    @Test
    public void pickerClosedWithoutChoiceReloadsTheShelves() throws Exception {
        startInListLayout();
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        tapActionItem(R.id.move);
        Intent picker = shadowOf(activity).getNextStartedActivity();

        // A shelf added while the picker is open: even a cancelled result must reload the tabs,
        // yet keep the selection and its mode.
        DB.getOrCreateShelf(false).save();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(2, tabs().getTabCount());
        assertNotNull(actionMode());
    }

    @Test
    public void moveToTheSecretShelfAndBack() throws Exception {
        startInListLayout();
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        // Outside secret mode the action mode offers lock but hides unlock.
        assertFalse(actionMode().getMenu().findItem(R.id.unlock).isVisible());

        tapActionItem(R.id.lock);
        assertEquals("選択した本をシークレット本棚へ移動しますか？", dialog().getContentView().getText().toString());
        // Confirming the move replaces the question with a second dialog that reports the result.
        press(DialogAction.POSITIVE);
        assertEquals("移動しました", dialog().getTitleView().getText().toString());
        assertNull(actionMode());
        // Book 3 left the shelf, so 2 books remain.
        assertEquals(2, list().getAdapter().getItemCount());
        // The secret shelf is no tab outside secret mode.
        assertEquals(1, tabs().getTabCount());

        // Secret mode replaces the tabs with the secret shelf and stores it as the last shelf in
        // LibraryPreferences.
        LibraryData.get(activity).setSecretMode(true);
        idle();
        assertEquals("シークレット本棚", tabs().getTabAt(0).getText().toString());
        assertEquals(DB.getShelves(true).get(0).getId(), new LibraryPreferences(activity).getLastShelfId());
        assertEquals("Series t1 Book 3", rows());
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        assertFalse(actionMode().getMenu().findItem(R.id.lock).isVisible());
        // Unlock moves the shelf's only book back out, leaving the secret shelf empty.
        tapActionItem(R.id.unlock);
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void deleteWithOrWithoutCover() throws Exception {
        File file = downloaded("12/3");
        startInListLayout();

        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        tapActionItem(R.id.delete);
        // NEGATIVE deletes only the downloaded file and keeps the book on the shelf; either way
        // the mode ends.
        press(DialogAction.NEGATIVE);
        assertFalse(file.exists());
        assertEquals(3, list().getAdapter().getItemCount());
        assertNull(actionMode());

        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        tapActionItem(R.id.delete);
        // POSITIVE removes the selected book itself, Book 3 in the first row.
        press(DialogAction.POSITIVE);
        assertEquals("Series t2 Book 2,Series t1 Book 1", rows());

        shadowOf(activity).clickMenuItem(R.id.select_all);
        idle();
        tapActionItem(R.id.delete);
        // NEUTRAL leaves both books in place and keeps the action mode open.
        press(DialogAction.NEUTRAL);
        assertEquals(2, list().getAdapter().getItemCount());
        assertNotNull(actionMode());
    }

    @Test
    public void dragReordersInTheDefaultSort() {
        startInListLayout();
        // Row 0 is Book 3 in the default order.
        View first = row(0);
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        // All events share this down time, so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long press timeout makes the list start dragging the row under the
        // finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Layout runs by hand between moves: idling would keep the drag's auto-scroll going.
        for (int dy = 10; dy <= first.getHeight() * 3 / 2; dy += 10) {
            list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy, 0));
            row(0);
        }
        // Release at the final offset drops the row there.
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + first.getHeight() * 3 / 2, 0));
        idle();

        // Book 3 now sits below Book 2, in the middle.
        assertEquals("Series t2 Book 2,Series t1 Book 3,Series t1 Book 1", rows());
    }

    @Test
    public void selectionSurvivesRecreation() throws Exception {
        startInListLayout();
        shadowOf(activity).clickMenuItem(R.id.select);
        idle();
        row(2).performClick();
        idle();

        // recreate saves the instance state and builds a new activity, so activity must be reread;
        // rows 0 and 2 must come back selected, along with the mode.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("2冊選択", actionMode().getTitle().toString());
        assertTrue(row(2).isActivated());
    }
}
