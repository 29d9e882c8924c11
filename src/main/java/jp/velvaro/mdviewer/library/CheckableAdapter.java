/*
 * Keeps a set of checked adapter positions. Only true entries are stored, so its size is the
 * checked count. Positions are stored as given and are not shifted when items are added or
 * removed, so the caller must reset them after such changes. Ids are read by passing each checked
 * position to getItemId.
 */
package jp.velvaro.mdviewer.library;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter that keeps which positions are checked, as ListView's choice mode does.
 * Checked ids are read through getItemId, so subclasses should have stable ids.
 */
abstract class CheckableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final SparseBooleanArray checked = new SparseBooleanArray();

    void setItemChecked(int position, boolean value) {
        if (value) {
            // Unchecking deletes the key rather than storing false, so counts and the returned
            // arrays hold checked rows only.
            checked.put(position, true);
        } else {
            checked.delete(position);
        }
        notifyItemChanged(position);
    }

    boolean isItemChecked(int position) {
        // An absent position reads as false.
        return checked.get(position);
    }

    int getCheckedItemCount() {
        return checked.size();
    }

    long[] getCheckedItemIds() {
        long[] ids = new long[checked.size()];
        for (int i = 0; i < ids.length; i++) {
            // keyAt walks positions in ascending order, so ids come in row order. For positions 5
            // and 2 the result is [getItemId(2), getItemId(5)].
            ids[i] = getItemId(checked.keyAt(i));
        }
        return ids;
    }

    int[] getCheckedItemPositions() {
        int[] positions = new int[checked.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = checked.keyAt(i);
        }
        return positions;
    }

    /**
     * Replaces the checked positions; null checks nothing.
     */
    void setCheckedItemPositions(int[] positions) {
        // Earlier checks are dropped first, so the given positions become the whole set.
        checked.clear();
        if (positions != null) {
            for (int position : positions) {
                checked.put(position, true);
            }
        }
        // All rows are refreshed, since any row may have gained or lost its check.
        notifyDataSetChanged();
    }

    void clearChoices() {
        checked.clear();
        notifyDataSetChanged();
    }
}
