/*
 * A ListView that shows plain strings, one per row.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List of plain text items in a bottom sheet; item clicks go to the listener set on the list.
 */
public class BottomSheetListView extends ListView {

    /**
     * The two-argument constructor is the one layout inflation calls when this view is declared in
     * XML.
     */
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(ArrayList<String> items) {
        // Each call replaces the adapter, so rows and scroll position start fresh from the given
        // items.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
    }
}
