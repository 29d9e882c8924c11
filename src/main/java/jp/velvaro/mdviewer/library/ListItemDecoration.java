/*
 * Draws a divider line between rows, for vertical lists.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Divider between the rows of a vertical list, drawn with the theme's listDivider.
 */
public class ListItemDecoration extends DividerItemDecoration {

    public ListItemDecoration(Context context) {
        // VERTICAL is the orientation that draws horizontal lines between rows stacked top to
        // bottom.
        super(context, VERTICAL);
    }
}
