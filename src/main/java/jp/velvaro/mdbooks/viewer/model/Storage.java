/*
 * Contract for per-book viewer state. In BaseStorage, the in-memory implementation, a bookmark is
 * identified by page index plus page id, and both list getters return copies that the caller may
 * change without touching the store.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

/**
 * Per-book state kept by the viewer: last page, bookmarks, highlights and the viewer's cache
 * string.
 */
public interface Storage {

    void setLastPage(PageLocator locator);

    /**
     * Null until a last page has been saved.
     */
    PageLocator getLastPage();

    void addBookmark(PageLocator locator);

    boolean hasBookmark(PageLocator locator);

    void removeBookmark(PageLocator locator);

    /**
     * Raw, because callers read the list both as bookmarks and as plain page locators.
     */
    ArrayList getBookmarks();

    void addHighlight(Highlight highlight);

    void removeHighlight(String highlightId);

    /**
     * Never null.
     */
    ArrayList<? extends Highlight> getHighlights();

    void setCacheData(String cacheData);

    String getCacheData();
}
