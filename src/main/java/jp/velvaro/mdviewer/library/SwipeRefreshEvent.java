/*
 * Carries the shelf's context. App answers it by posting DataChangeEvent and then
 * SwipeRefreshCompleteEvent.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

/**
 * Posted on the AppBus when the shelf is pulled down; answered by SwipeRefreshCompleteEvent.
 */
public class SwipeRefreshEvent {
    public final Context context;

    public SwipeRefreshEvent(Context context) {
        this.context = context;
    }
}
