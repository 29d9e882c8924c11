/*
 * Exercises PasscodeLocker on a bare AppCompatActivity by pressing the digit buttons of its
 * dialogs and recording which callback ran. With no stored code, the locker asks for a new code
 * and then a confirmation, and stores the code under PasscodeKey in AppProfile. With a stored
 * code, it asks for that code and counts misses. Each type call idles the main looper so the
 * dialog has reacted to the code before the test reads it.
 */
package jp.velvaro.mdviewer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.main.AppProfile;

@RunWith(RobolectricTestRunner.class)
public class PasscodeLockerTest {
    /**
     * Indexed by digit value, so DIGITS[c - '0'] maps a character of the code to its button.
     */
    private static final int[] DIGITS = {R.id.button_zero, R.id.button_one, R.id.button_two, R.id.button_three,
            R.id.button_four, R.id.button_five, R.id.button_six, R.id.button_seven, R.id.button_eight, R.id.button_nine};

    private AppCompatActivity activity;
    /**
     * Names of the callbacks in the order they ran; empty means neither ran.
     */
    private final List<String> outcome = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    private void show() {
        new PasscodeLocker(activity).onUnlockHandler(() -> outcome.add("unlock"))
                .onFailHandler(() -> outcome.add("fail")).show();
    }

    /** Presses the digit buttons of the dialog on top and returns that dialog. */
    private static Dialog type(String code) {
        // The newest dialog; while a code is being set, this is the confirmation shown over the
        // first dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (char c : code.toCharArray()) dialog.findViewById(DIGITS[c - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.passcode_title)).getText().toString();
    }

    @Test
    public void newCodeIsKeptAfterConfirmAndUnlocksLater() {
        show();
        Dialog first = type("1234");
        assertEquals(activity.getString(R.string.passcode_new), title(first));
        Dialog confirm = type("1234");
        assertEquals(activity.getString(R.string.passcode_confirm), title(confirm));
        // A matching confirmation closes both dialogs and stores the code's bytes; setting the
        // code also runs the unlock callback, hence two "unlock" entries at the end.
        assertFalse(confirm.isShowing());
        assertFalse(first.isShowing());
        assertArrayEquals("1234".getBytes(), new AppProfile(activity).getBytes("PasscodeKey"));

        show();
        assertEquals(activity.getString(R.string.passcode_unlock), title(ShadowDialog.getLatestDialog()));
        type("1234");
        assertEquals(List.of("unlock", "unlock"), outcome);
    }

    @Test
    public void confirmationMismatchIsRefusedAndNothingKept() {
        show();
        Dialog first = type("1234");
        Dialog confirm = type("4321");
        // On a mismatch only the confirmation closes; the first dialog stays open with its input
        // cleared, and nothing is stored or reported.
        assertFalse(confirm.isShowing());
        assertTrue(first.isShowing());
        assertEquals("", ((TextView) first.findViewById(R.id.passcode_input)).getText().toString());
        assertNull(new AppProfile(activity).getBytes("PasscodeKey"));
        assertTrue(outcome.isEmpty());
    }

    @Test
    public void unlockFailsOnTheThirdMiss() {
        new AppProfile(activity).putBytes("PasscodeKey", "1234".getBytes());
        show();
        Dialog dialog = type("0000");
        assertEquals(activity.getString(R.string.passcode_fail, 1), ((TextView) dialog.findViewById(R.id.passcode_alert)).getText().toString());
        dialog.findViewById(R.id.button_bs).performClick();
        type("0001");
        // After two misses the dialog is still open and neither callback has run; the third miss
        // closes it and runs only the fail callback.
        assertTrue(dialog.isShowing());
        assertTrue(outcome.isEmpty());
        type("0002");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("fail"), outcome);
    }
}
