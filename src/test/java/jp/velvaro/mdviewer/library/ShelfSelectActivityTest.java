/*
 * Tests the shelf picker as a user reaches it: a real LibraryActivity opens ShelfSelectActivity
 * for a result, the test drives the picker, and then it hands the result back to the library to
 * check its tabs and current shelf. setUp gives every test a new guest with one book and two
 * shelves, then builds the picker from the intent the library started. Helpers lay out the list at
 * a fixed size so rows exist, read row names, drive dialogs, and reach the picker's private drag
 * and swipe callback by reflection. Robolectric does not deliver the result by itself, so each
 * test calls returnToLibrary after the picker finishes.
 */
package jp.velvaro.mdviewer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.DBTest;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.main.AppFile;

/** The shelf picker and editor, opened from the library's footer as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSelectActivityTest {
    /**
     * Shared by setUp and the tests; request is kept so returnToLibrary can answer the same
     * request the library made.
     */
    private ActivityController<LibraryActivity> libraryController;
    private LibraryActivity library;
    private ShelfSelectActivity picker;
    private Shelf second;
    private Intent request;

    @Before
    public void setUp() {
        // Switching to a random new user and then back to the guest gives each test its own data,
        // so shelves and books from earlier tests do not leak in.
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        DB.addBookFromPermit(DBTest.permit("1", "t1", "b", "au1", "b", 1));
        // The second shelf is named and saved before the library is built, so it is part of the
        // library's tabs from the start.
        second = DB.getOrCreateShelf(false);
        second.name = "Second";
        second.save();
        libraryController = Robolectric.buildActivity(LibraryActivity.class).setup();
        library = libraryController.get();
        // Runs the work the library posted on the main looper, so the footer exists before it is
        // clicked.
        idle();
        // Footer item 2 opens the picker for a result.
        ((ViewGroup) library.findViewById(R.id.footerContainer)).findViewWithTag(2).performClick();
        idle();
        // Captures the intent the footer click started instead of letting Android open it, so the
        // test can build the picker itself.
        request = shadowOf(library).getNextStartedActivityForResult().intent;
        // Building the picker from the captured intent gives it the same extras the library sent,
        // and the tests show it marks the library's current shelf.
        picker = Robolectric.buildActivity(ShelfSelectActivity.class, request).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Only the library is torn down; the picker is left as the test ends it.
        libraryController.pause().stop().destroy();
    }

    /**
     * Clicks and dialogs queue work on the paused main looper, so each step idles it before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at 320 by 470 pixels on every call, so view holders exist for
     * the positions asked for; the few rows used here all fit.
     */
    private RecyclerView list() {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    private View row(int position) {
        // Throws a NullPointerException if the position has no laid-out holder.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins row names with commas in list order, for example "本棚,Second" right after setUp.
     */
    private String rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.textView)).getText().toString());
        }
        return String.join(",", names);
    }

    private List<String> tabs() {
        TabLayout tabs = library.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    /** Hands the picker's result back to the library, as Android does when the picker closes. */
    private void returnToLibrary() {
        // Reads the picker's result only now, so the picker must already have finished, either
        // through a row click or an explicit finish().
        shadowOf(library).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static MaterialDialog dialog() {
        // Assumes the newest dialog is a MaterialDialog; any other kind throws a
        // ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void input(String text) {
        dialog().getInputEditText().setText(text);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void editMode() {
        // The tests show that edit mode shows drag handles, turns a row click into a rename, and
        // enables drag and swipe.
        shadowOf(picker).clickMenuItem(R.id.edit);
        idle();
    }

    private ItemTouchHelper.SimpleCallback touch() throws Exception {
        // Depends on the private field name "simpleCallback"; renaming that field breaks these
        // tests.
        Field field = ShelfSelectActivity.class.getDeclaredField("simpleCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.SimpleCallback) field.get(picker);
    }

    private RecyclerView.ViewHolder holder(int position) {
        return list().findViewHolderForAdapterPosition(position);
    }

    @Test
    public void pickAShelfAndTheLibraryJumpsToIt() {
        assertEquals("本棚,Second", rows());
        // Only the current shelf, which is the first one here, shows its check mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.check).getVisibility());

        // Outside edit mode a row click picks the shelf and finishes the picker with RESULT_OK.
        row(1).performClick();
        idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnToLibrary();
        assertEquals(second.getId(), LibraryData.get(library).getShelfId());
    }

    @Test
    public void addAShelf() {
        picker.findViewById(R.id.fab).performClick();
        idle();
        dialog().getInputEditText().setText("");
        // An empty name keeps the positive button disabled.
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        input("Comics");
        assertEquals("本棚,Second,Comics", rows());

        picker.finish();
        returnToLibrary();
        assertEquals("[本棚, Second, Comics]", tabs().toString());
    }

    @Test
    public void renameAShelfInEditMode() {
        editMode();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.drag).getVisibility());
        row(1).performClick();
        idle();
        assertEquals("Second", dialog().getInputEditText().getText().toString());
        input("Manga");
        assertEquals("本棚,Manga", rows());
        // A rename in edit mode leaves the picker open.
        assertFalse(picker.isFinishing());

        picker.finish();
        returnToLibrary();
        assertEquals("[本棚, Manga]", tabs().toString());
    }

    @Test
    public void dragReordersTheShelvesAndAPickAfterItOpens() throws Exception {
        editMode();
        assertTrue(touch().isLongPressDragEnabled());
        // Moves the holder at position 1 onto position 0; the new order is saved at once, as
        // DB.getShelves shows.
        touch().onMove(list(), holder(1), holder(0));
        idle();
        assertEquals("Second,本棚", rows());
        assertEquals("Second", DB.getShelves(false).get(0).name);

        // The shelf picked after the reorder opens, though the current one changed position.
        picker.findViewById(R.id.action_mode_close_button).performClick();
        idle();
        row(0).performClick();
        idle();
        returnToLibrary();
        assertEquals("[Second, 本棚]", tabs().toString());
        assertEquals(second.getId(), LibraryData.get(library).getShelfId());
        // The library follows the picked shelf by its id, not by its old position: Second is now
        // tab 0, and the pager shows page 0.
        assertEquals(0, ((ViewPager) library.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void swipeDeletesAShelfAskingFirstWhenItHoldsBooks() throws Exception {
        // Places a file under AppFile's book path so the test can check that deleting the shelf
        // also removes downloaded files.
        File book = AppFile.getBookFile("12/1");
        book.getParentFile().mkdirs();
        assertTrue(book.createNewFile());
        editMode();
        // Row 0 holds the book added in setUp, so the swipe asks before it deletes.
        touch().onSwiped(holder(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(picker.getString(R.string.title_delete_shelf), dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("Second", rows());
        assertEquals(0, DB.getUserBooks().size());
        assertFalse(book.exists());

        // The library keeps one page for the shelf left, also once recreated.
        picker.finish();
        returnToLibrary();
        // Recreating the library checks that the restored state keeps one ShelfFragment and does
        // not duplicate pages.
        libraryController.recreate();
        library = libraryController.get();
        idle();
        assertEquals(1, library.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ShelfFragment).count());
    }

    @Test
    public void theLastShelfCannotBeSwipedAway() throws Exception {
        editMode();
        assertTrue(touch().isItemViewSwipeEnabled());
        touch().onSwiped(holder(1), ItemTouchHelper.LEFT);
        idle();
        assertEquals("本棚", rows());
        // With one shelf left, swiping is switched off so the last shelf cannot be removed.
        assertFalse(touch().isItemViewSwipeEnabled());
    }
}
