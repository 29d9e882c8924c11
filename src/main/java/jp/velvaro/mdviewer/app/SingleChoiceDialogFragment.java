/*
 * Shows a single-choice list built from the "title", "items" and "checked" arguments and reports
 * the chosen index. Tapping a row only records it; OK sends the index, while any cancel sends -1.
 * The index travels as the result code. It goes to the target fragment's onActivityResult or,
 * without a target, in an ActivityResultEvent posted on AppBus.
 */
package jp.velvaro.mdviewer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class SingleChoiceDialogFragment extends DialogFragment
{
    /**
     * -1 means no choice. onCreateDialog replaces it with the "checked" argument, which getInt
     * reads as 0 when that key is absent.
     */
    private int selectedIndex = -1;

    private void sendResult() {
        Fragment targetFragment = getTargetFragment();
        int targetRequestCode = getTargetRequestCode();

        if (targetFragment == null) {
            // Receivers must read this code as an index. RESULT_CANCELED is 0, the same as the
            // first item, and RESULT_OK is -1, the same as a cancel.
            AppBus.post(new ActivityResultEvent(targetRequestCode, selectedIndex));
        }
        else {
            targetFragment.onActivityResult(targetRequestCode, selectedIndex, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String title = args.getString("title");
        final String[] items = args.getStringArray("items");
        selectedIndex = args.getInt("checked");

        return new AlertDialog.Builder(requireContext())
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                     selectedIndex = which;
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendResult();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reset first, so a row tapped before Cancel isn't reported.
                    selectedIndex = -1;
                    sendResult();
                }
            })
            .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The back key or a touch outside sends -1, as the cancel button does.
        selectedIndex = -1;
        sendResult();
    }
}
