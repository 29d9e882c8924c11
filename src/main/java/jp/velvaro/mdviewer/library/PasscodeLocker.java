/*
 * Shows a four-digit keypad dialog that either creates a passcode or checks entered digits against
 * one saved in AppProfile. The digit and backspace buttons edit the input buffer, copy it into the
 * dialog's text field through sync, and call checkPasscode, which acts once four digits are in.
 * Creating a code takes two dialogs: an instance in New mode opens a second instance in Confirm
 * mode, and only a matching confirmation writes the code to storage. Callers react through the
 * unlock, fail and dismiss handlers, which default to no-ops. show must run before any keypress
 * logic, because that logic uses the dialog.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Objects;

import java.io.UnsupportedEncodingException;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.main.AppProfile;

public class PasscodeLocker {
    private Context context;
    /**
     * Digits entered so far; the number listener keeps it at MaxPasscodeLength characters or
     * fewer.
     */
    private StringBuilder input;
    private AppProfile storage;
    private Mode mode;
    /**
     * In Unlock mode this is the stored code; in Confirm mode it is the code waiting to be
     * confirmed. Null means nothing was read from storage.
     */
    private String pass;
    /**
     * Counts wrong Unlock attempts within this locker's dialog.
     */
    private int failCount;
    private MaterialDialog dialog;
    private OnUnlockHandler onUnlockHandler = new OnUnlockHandler() {
        @Override
        public void onUnlock() {
            // do nothing
        }
    };
    private OnFailHandler onFailHandler = new OnFailHandler() {
        @Override
        public void onFail() {
            // do nothing
        }
    };
    private OnDismissHandler onDismissHandler = new OnDismissHandler() {
        @Override
        public void onDismiss() {
            // do nothing
        }
    };
    private static final String PasscodeKey = "PasscodeKey";
    private static final int MaxPasscodeLength = 4;
    private static final int MaxFailCount = 3;

    public PasscodeLocker(Context context) {
        this.context = context;
        this.input = new StringBuilder();
        this.storage = new AppProfile(context);

        // Any exception while reading or decoding leaves pass null, which selects New mode below.
        try {
            byte[] bytes = storage.getBytes(PasscodeKey);
            this.pass = new String(bytes, "UTF-8");
        } catch (Exception ignored) {

        }

        this.mode = this.pass == null ? Mode.New : Mode.Unlock;
        this.failCount = 0;
    }

    public enum Mode {
        New,
        Confirm,
        Unlock
    }

    private PasscodeLocker mode(Mode mode) {
        this.mode = mode;
        return this;
    }

    private PasscodeLocker pass(String pass) {
        this.pass = pass;
        return this;
    }

    /**
     * Writes msg into the dialog's alert text. Like reset and sync, it needs the dialog field set
     * by show.
     */
    private PasscodeLocker alert(String msg) {
        TextView textView = (TextView) this.dialog.findViewById(R.id.passcode_alert);
        textView.setText(msg);
        return this;
    }

    private PasscodeLocker reset() {
        this.input = new StringBuilder();
        return sync();
    }

    private PasscodeLocker sync() {
        final EditText editText = (EditText) this.dialog.findViewById(R.id.passcode_input);
        editText.setText(this.input);
        return this;
    }

    /**
     * Acts only on a full four-digit entry. In Unlock mode the first two wrong entries raise
     * failCount to 1 and then 2, each time showing an alert and clearing the input. The third
     * wrong entry finds failCount at 2, calls onFail and closes the dialog.
     */
    private void checkPasscode() {
        if (this.input.length() < MaxPasscodeLength) return;
        switch (this.mode) {
            case New: {
                // The confirm dialog is a fresh instance. Its pass and mode are overwritten before
                // show, so its title and its check use the code just typed, not anything stored.
                PasscodeLocker newPasscodeLocker = new PasscodeLocker(this.context).pass(this.input.toString());
                newPasscodeLocker
                        .onUnlockHandler(new OnUnlockHandler() {
                            @Override
                            public void onUnlock() {
                                // A matching confirmation reports unlock through this New locker's
                                // handler and also closes this New dialog.
                                onUnlockHandler.onUnlock();
                                dialog.dismiss();
                            }
                        })
                        .onDismissHandler(new OnDismissHandler() {
                            @Override
                            public void onDismiss() {
                                // Whenever the confirm dialog closes, whether or not the codes
                                // matched, this dialog's input is cleared. After a mismatch the
                                // user starts over with an empty New entry.
                                reset();
                            }
                        })
                        .mode(Mode.Confirm)
                        .show();
            }
            break;
            case Confirm:
                if (Objects.equal(this.input.toString(), this.pass)) {
                    try {
                        // Storage is written only on a match. On a mismatch this instance's fail
                        // handler runs, which is the no-op default when this locker was opened
                        // from the New flow.
                        this.storage.putBytes(PasscodeKey, this.pass.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException ignore) {

                    }
                    onUnlockHandler.onUnlock();
                } else {
                    onFailHandler.onFail();
                }
                this.dialog.dismiss();
                break;
            case Unlock: {
                if (!Objects.equal(this.input.toString(), this.pass)) {
                    if (this.failCount >= MaxFailCount - 1) {
                        onFailHandler.onFail();
                        this.dialog.dismiss();
                    } else {
                        this.failCount += 1;
                        alert(this.context.getString(R.string.passcode_fail, this.failCount));
                        reset();
                    }
                } else {
                    onUnlockHandler.onUnlock();
                    this.dialog.dismiss();
                }
            }
        }
    }

    public PasscodeLocker onUnlockHandler(OnUnlockHandler handler) {
        this.onUnlockHandler = handler;
        return this;
    }

    public PasscodeLocker onFailHandler(OnFailHandler handler) {
        this.onFailHandler = handler;
        return this;
    }

    public PasscodeLocker onDismissHandler(OnDismissHandler handler) {
        this.onDismissHandler = handler;
        return this;
    }

    public interface OnUnlockHandler {
        void onUnlock();
    }

    public interface OnFailHandler {
        void onFail();
    }

    public interface OnDismissHandler {
        void onDismiss();
    }

    /**
     * Title for the current mode, so mode must already be set when show reads it.
     */
    private String title() {
        switch (this.mode) {
            case New:
                return this.context.getString(R.string.passcode_new);
            case Confirm:
                return this.context.getString(R.string.passcode_confirm);
            case Unlock:
                return this.context.getString(R.string.passcode_unlock);
            default:
                return null;
        }
    }

    /**
     * All ten digit buttons share one listener that appends the pressed button's own text, so each
     * button's label is the digit entered.
     */
    public void show() {
        final View view = LayoutInflater.from(this.context).inflate(R.layout.passcode, null);
        view.findViewById(R.id.button_one).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_two).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_three).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_four).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_five).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_six).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_seven).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_eight).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_nine).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_zero).setOnClickListener(numberButtonListener);
        view.findViewById(R.id.button_bs).setOnClickListener(backspaceListener);

        final TextView title = view.findViewById(R.id.passcode_title);
        title.setText(title());

        this.dialog = new MaterialDialog.Builder(this.context)
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The dismiss handler runs on every close, including after an unlock, a
                        // failure or a confirmation.
                        onDismissHandler.onDismiss();
                    }
                })
                .customView(view, true).show();
    }

    private View.OnClickListener numberButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Presses after the fourth digit are ignored until reset clears the buffer.
            if (input.length() >= MaxPasscodeLength) return;
            Button button = ((Button) v);
            input.append(button.getText());
            sync();
            checkPasscode();
        }
    };

    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (input.length() == 0) return;
            input.deleteCharAt(input.length() - 1);
            sync();
            checkPasscode();
        }
    };
}
