/*
 * Drives the about screen through its ListView. Each test builds the activity, drains the main
 * looper and forces a measure and layout pass so the rows exist as child views. It then clicks
 * rows by adapter position and checks the started intents, the passcode dialog, the activity
 * result and the storage setting. Row positions come from the constants, so reordering the
 * fragment's list shifts every one of them. The secret-mode test also runs the library screen: it
 * opens the about screen from the library's menu and feeds the about screen's result back to it.
 */
package jp.velvaro.mdviewer.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.library.LibraryActivity;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.web.WebActivity;
import jp.welrovik.storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    // List positions: 0 is the header, then the items in AboutFragment's order.
    private static final int SECRET = 2, VERSION = 4, REVISION = 5, HELP = 7, ACKNOWLEDGEMENT = 11, STORAGE = 13;

    /**
     * start() sets this field and the next one and replaces them on each call, so every helper
     * needs start() to have run first.
     */
    private Activity activity;
    private ListView list;

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(android.R.id.list);
        // ListView creates child views only while it lays out, so without this pass getChildAt
        // returns null. The 2000-pixel height is meant to fit every row up to STORAGE.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Child index = adapter position minus the first visible position. For example, position
        // 13 with nothing scrolled is child 13; a row that is not attached gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void select(int position) {
        // The position is passed as both the item position and its id.
        list.performItemClick(row(position), position, position);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(String code) {
        int[] digits = {R.id.button_zero, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_four};
        // Each character picks a digit button on the latest dialog: '1' gives digits[1], which is
        // button_one. Only 0 to 4 have buttons, so a code may use only those digits; any other
        // character indexes outside the array.
        for (char c : code.toCharArray()) ShadowDialog.getLatestDialog().findViewById(digits[c - '0']).performClick();
        idle();
    }

    private static List<String> tabs(Activity library) {
        TabLayout tabs = library.findViewById(R.id.tabs);
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        return texts;
    }

    @Test
    public void secretModeNeedsPasscodeAndBringsTheLibraryBackWithTheSecretShelf() {
        // A never-seen user and then null leaves the guest current before the library is built.
        DB.switchUser(UUID.randomUUID().toString());
        DB.switchUser(null);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle();
        String secretShelf = library.getString(R.string.secret_shelf);
        // Precondition: the library starts without the secret shelf tab.
        assertFalse(tabs(library).contains(secretShelf));

        ShadowActivity shadowLibrary = shadowOf(library);
        shadowLibrary.clickMenuItem(R.id.about);
        // peek leaves the started intent in place. The same intent starts the about screen and is
        // later handed to receiveResult, which matches the result to this request.
        Intent intent = shadowLibrary.peekNextStartedActivityForResult().intent;
        start(intent);
        SwitchCompat secret = row(SECRET).findViewById(android.R.id.button1);
        assertFalse(secret.isChecked());
        select(SECRET);
        // The code is entered twice before the switch is expected to be on and the result to be
        // RESULT_OK.
        type("1234");
        type("1234");
        assertTrue(secret.isChecked());
        ShadowActivity shadowAbout = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadowAbout.getResultCode());
        shadowLibrary.receiveResult(intent, shadowAbout.getResultCode(), shadowAbout.getResultIntent());
        idle();
        // The tab appears only after the result is delivered and the looper has run.
        assertTrue(tabs(library).contains(secretShelf));

        // Turning it off asks for no code.
        start(new Intent().putExtra("secret_mode", true));
        // The dialog count is taken before the click, so an equal count afterwards shows that no
        // passcode dialog opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        select(SECRET);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The default is true, so a missing extra fails this check just as a true one would.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("secret_mode", true));
    }

    @Test
    public void listShowsVersionsOpensPagesAndShowsTheDeviceCode() {
        start(new Intent());
        assertEquals("1.2.2 (26)", text(row(VERSION), android.R.id.text2));
        assertEquals("5a1ce92a", text(row(REVISION), android.R.id.text2));

        select(HELP);
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // started by the select before it.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.content_server) + "/viewer/mdviewer/help", help.getDataString());
        select(ACKNOWLEDGEMENT);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///android_asset/acknowledgement.html", web.getDataString());

        TextView publisher = row(0).findViewById(R.id.publisher);
        // A long click on the publisher text is expected to replace it with the device code.
        publisher.performLongClick();
        assertEquals(MDCMSProfile.getInstance(activity).getDeviceCode(), publisher.getText().toString());
    }

    @Test
    public void storageChoiceMovesTheBooksAndTheRowShowsTheNewStorage() throws Exception {
        start(new Intent());
        AppConfig config = AppConfig.getInstance(activity);
        assertEquals(config.getStorage().toString(), text(row(STORAGE), android.R.id.text2));
        // AppConfig outlives the App of an earlier test, so its storage may be one no longer listed.
        List<Storage> storages = Storage.listStorages(activity);
        // other is 1 when the current storage is listed first and 0 otherwise; in the first case
        // the test needs at least two listed storages.
        int other = storages.get(0).equals(config.getStorage()) ? 1 : 0;
        // The path follows the storage that is current at call time, so this File keeps pointing
        // at the old location after the move.
        File book = AppFile.getBookFile("s1/p1");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "content".getBytes());

        select(STORAGE);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's rows are clicked by index, in the same order as listStorages.
        dialog.getRecyclerView().getChildAt(other).performClick();
        idle();
        assertEquals(storages.get(other), config.getStorage());
        assertFalse(book.exists());
        // Asking for the path again resolves it under the new storage, where the moved content
        // should now be.
        assertEquals("content", new String(Files.readAllBytes(AppFile.getBookFile("s1/p1").toPath())));
        // A second layout pass rebuilds the rows so the storage row is read with the new value.
        list.layout(0, 0, 320, 2000);
        assertEquals(storages.get(other).toString(), text(row(STORAGE), android.R.id.text2));
    }
}
