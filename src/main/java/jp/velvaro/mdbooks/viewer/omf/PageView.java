/*
 * Page list that records where each touch lands, so it can pass a fling on to the layout manager
 * together with that point. It also tells its listener when a layout pass ends and when scrolling
 * goes idle. The listener must be set before the first layout pass.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView of pages with the gap between them. A fling turns pages through
 * PageLayoutManager.handleFling, from the page under the finger; the Listener hears when a layout
 * pass ends and when scrolling stops.
 */
public class PageView extends RecyclerView {
    interface Listener {
        void onLayoutCompleted();

        void onScrollEnd();
    }

    private Listener pageListener;
    private float touchX;
    private float touchY;

    public PageView(Context context) {
        super(context);
        addItemDecoration(new PageLayoutManager.PageGap());
    }

    void setPageListener(Listener listener) {
        pageListener = listener;
    }

    /** Shows pageIndex once this view is put into the holder of that page. */
    void onAttachedToPage(int pageIndex) {
        // Jumps straight to the page, with no scrolling animation.
        scrollToPosition(pageIndex);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before super dispatches the event, because a fling is started during that
        // dispatch, on the up event, and reads these coordinates.
        touchX = event.getX();
        touchY = event.getY();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        ((PageLayoutManager) getLayoutManager()).handleFling(this, velocityX, velocityY, touchX, touchY);
        // super.fling is never called, so RecyclerView's own fling never starts and only the
        // layout manager turns pages.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Used without a null check, so setPageListener must come before the first layout.
        pageListener.onLayoutCompleted();
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_IDLE) {
            // Only the move to idle is reported; dragging and settling are ignored.
            pageListener.onScrollEnd();
        }
    }
}
