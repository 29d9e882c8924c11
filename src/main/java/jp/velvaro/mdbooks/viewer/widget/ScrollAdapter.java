/*
 * Lets ZoomScrollHelper read and set scroll offsets whatever the concrete scrolled view is.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.view.View;

/**
 * The scrolled content that ZoomScrollHelper moves: its view and that view's scroll position.
 */
interface ScrollAdapter {
    View getView();

    int getScrollX();

    int getScrollY();

    void scrollTo(int x, int y);
}
