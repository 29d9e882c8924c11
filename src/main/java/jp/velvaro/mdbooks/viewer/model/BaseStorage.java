/*
 * Holds the last page, bookmarks, highlights and cache string in plain fields. A bookmark is found
 * by page index and page id together, and its text is ignored. Getters return copies of the lists,
 * so a caller that edits a returned list leaves the stored one unchanged.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Storage kept in memory only: nothing outlives the instance, and every createStorage call gives a
 * fresh one.
 */
public class BaseStorage implements Storage {

    private PageLocator lastPage;
    private ArrayList<Bookmark> bookmarks = new ArrayList<>();
    private ArrayList<Highlight> highlights = new ArrayList<>();
    private String cacheData;

    /**
     * Objects.equals treats two nulls as equal. Index 3 with a null id matches a bookmark at index
     * 3 with a null id, but not one at index 3 with id "p3".
     */
    private static boolean isSameLocation(PageLocator a, PageLocator b) {
        return Objects.equals(a.getPageIndex(), b.getPageIndex()) && Objects.equals(a.getPageId(), b.getPageId());
    }

    @Override
    public void setLastPage(PageLocator locator) {
        lastPage = locator;
    }

    @Override
    public PageLocator getLastPage() {
        return lastPage;
    }

    @Override
    public void addBookmark(PageLocator locator) {
        // Only index and id are kept, so the locator's text is lost. Adding the same place twice
        // stores two bookmarks.
        bookmarks.add(BaseBookmark.builder().pageIndex(locator.getPageIndex()).pageId(locator.getPageId()).build());
    }

    @Override
    public boolean hasBookmark(PageLocator locator) {
        for (Bookmark bookmark : bookmarks) {
            if (isSameLocation(locator, bookmark)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeBookmark(PageLocator locator) {
        for (Bookmark bookmark : bookmarks) {
            if (isSameLocation(locator, bookmark)) {
                // Removing inside the for-each works only because the loop breaks at once. Only
                // the first match goes, so a place bookmarked twice needs two calls.
                bookmarks.remove(bookmark);
                break;
            }
        }
    }

    @Override
    public ArrayList<Bookmark> getBookmarks() {
        return new ArrayList<>(bookmarks);
    }

    @Override
    public void addHighlight(Highlight highlight) {
        highlights.add(highlight);
    }

    @Override
    public void removeHighlight(String highlightId) {
        // The iterator's remove lets every highlight with that id go in one pass without breaking
        // the loop.
        for (Iterator<Highlight> it = highlights.iterator(); it.hasNext(); ) {
            if (Objects.equals(it.next().getId(), highlightId)) {
                it.remove();
            }
        }
    }

    @Override
    public ArrayList<Highlight> getHighlights() {
        return new ArrayList<>(highlights);
    }

    @Override
    public void setCacheData(String cacheData) {
        this.cacheData = cacheData;
    }

    @Override
    public String getCacheData() {
        return cacheData;
    }
}
