/*
 * Implements every PageViewerFragment operation with an empty body or a constant result: void
 * methods return immediately, object queries return null, flags return false and numeric queries
 * return 0, whatever arguments or earlier calls to load, applyConfig or setListener were made.
 */
package jp.velvaro.mdbooks.viewer.publus;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public class PageFragment extends PageViewerFragment {
    @Override
    public void load(Context context, ContentReader reader, PageLocator startLocator, String cache) {

    }

    @Override
    public void setListener(PageViewer.Listener listener) {

    }

    /**
     * Returns null, not an empty list, so a caller that iterates the locators has to test for null
     * first.
     */
    @Override
    public ArrayList<PageLocator> getPageLocators() {
        return null;
    }

    @Override
    public String getCacheData() {
        return null;
    }

    @Override
    public void applyConfig(ViewerConfig config) {

    }

    @Override
    public void close() {

    }

    @Override
    public PageLocator getCurrentLocator() {
        return null;
    }

    @Override
    public boolean isSpreadEnabled() {
        return false;
    }

    @Override
    public boolean isLeftToRight() {
        return false;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    /**
     * Together with getPageCount and getTotalPageCount this reports index 0 of 0 pages.
     */
    @Override
    public long getPageIndex() {
        return 0;
    }

    @Override
    public long getPageCount() {
        return 0;
    }

    @Override
    public long getTotalPageCount() {
        return 0;
    }

    /**
     * Reports false on every call, because load keeps no state that could change it.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void showPage(long index, boolean alignWithScroller) {

    }

    @Override
    public void goToPage(int index) {

    }

    @Override
    public void scrollToOffset(long offset, boolean leftPage) {

    }

    @Override
    public void setSpreadEnabled(boolean enabled) {

    }

    @Override
    public void jumpTo(PageLocator locator, boolean smoothScroll) {

    }

    /**
     * Leaves the target ImageView unchanged and returns false for any locator.
     */
    @Override
    public boolean loadThumbnail(ImageView target, PageLocator locator) {
        return false;
    }
}
