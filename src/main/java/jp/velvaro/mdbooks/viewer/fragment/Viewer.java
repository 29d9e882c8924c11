/*
 * Declares what a viewer exposes: UI visibility, the current page index, page counts, readiness
 * and a single settable listener.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import androidx.annotation.Keep;

@Keep
public interface Viewer {

    void setUiVisible(boolean isVisible);
    boolean isUiVisible();
    long getPageIndex();
    void setPageIndex(long pageIndex);
    long getPageCount();
    long getTotalPageCount();
    boolean isReady();
    void setListener(ViewerListener listener);
    ViewerListener getListener();
}
