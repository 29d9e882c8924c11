/*
 * Shows an alert dialog with one text field, filled from the "title" and "text" arguments, and
 * reports which of its two buttons was pressed. OK sends RESULT_OK with the edited text, and
 * Cancel sends RESULT_CANCELED with no Intent. Each result goes to the target fragment's
 * onActivityResult when one is set. Otherwise it is posted on AppBus as an ActivityResultEvent
 * carrying the target request code.
 */
package jp.velvaro.mdviewer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class EditTextDialogFragment extends DialogFragment
{
    /**
     * Without a target fragment the event uses the two-argument constructor, so its Intent is
     * null.
     */
    private void sendCanceledResult() {
        Fragment targetFragment = getTargetFragment();
        int targetRequestCode = getTargetRequestCode();

        if (targetFragment == null) {
            AppBus.post(new ActivityResultEvent(targetRequestCode, Activity.RESULT_CANCELED));
        }
        else {
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null);
        }
    }
    private void sendOkResult(String text) {
        // new Intent(String) sets the Intent's action, so the receiver reads the edited text with
        // getAction().
        Intent resultIntent = new Intent(text);
        Fragment targetFragment = getTargetFragment();
        int targetRequestCode = getTargetRequestCode();

        if (targetFragment == null) {
            AppBus.post(new ActivityResultEvent(targetRequestCode, Activity.RESULT_OK, resultIntent));
        }
        else {
            targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The caller must supply an arguments bundle; without one this line throws.
        final String title = args.getString("title");
        final String text = args.getString("text");

        final EditText input = new EditText(requireContext());
        input.setText(text);
        // Selecting the prefilled text lets the first keystroke replace all of it.
        input.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = input.getText().toString();
                    sendOkResult(text);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendCanceledResult();
                }
            })
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is requested on show, since the field has no window to take input
                // focus before then.
                InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        });
        return dialog;
    }
}
