/*
 * Each call goes straight to the wrapped view. Offsets are in that view's pixels, and scrollTo
 * fires the view's own onScrollChanged and redraw as usual.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.view.View;

/**
 * ScrollAdapter over a plain View, scrolled through the view's own scroll position.
 */
class ViewScrollAdapter implements ScrollAdapter {
    private final View view;

    ViewScrollAdapter(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getScrollX() {
        return view.getScrollX();
    }

    @Override
    public int getScrollY() {
        return view.getScrollY();
    }

    @Override
    public void scrollTo(int x, int y) {
        view.scrollTo(x, y);
    }
}
