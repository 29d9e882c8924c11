/*
 * Implements the viewer's Storage on top of one user book's database records: bookmarks, the
 * last-read position, highlights and a cache string. Bookmarks are loaded once at construction and
 * kept in memory alongside the database, so add and remove update both. The last-read position is
 * a bookmark flagged isLast, held apart from the list so it never shows among ordinary bookmarks.
 * Highlights and the cache are read from the user book on each call.
 */
package jp.velvaro.mdviewer.viewer;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.model.BaseBookmark;
import jp.velvaro.mdbooks.viewer.model.BaseHighlight;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdviewer.App;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.model.Bookmark;
import jp.velvaro.mdviewer.data.model.Cache;
import jp.velvaro.mdviewer.data.model.UserBook;

class ViewerStorage implements Storage {

    private UserBook userBook;
    private FirebaseAnalyticsManager analytics;
    private List<Bookmark> bookmarks;
    /**
     * Null until a flagged bookmark is found at load or the first setLastPage call.
     */
    private Bookmark lastBookmark;

    ViewerStorage(UserBook userBook) {
        this.userBook = userBook;
        this.analytics = new FirebaseAnalyticsManager(App.getAppContext());

        bookmarks = userBook.getBookmarks();

        // the last-read position is stored as a flagged bookmark; keep it apart from the list
        for (Bookmark bookmark: bookmarks) {
            if (bookmark.isLast) {
                lastBookmark = bookmark;
                // Removing during the for-each works only because the loop breaks right after;
                // going on would make the iterator throw ConcurrentModificationException. Only the
                // first flagged bookmark is separated out.
                bookmarks.remove(bookmark);
                break;
            }
        }
    }

    /**
     * Two locators match when both page index and page id are equal, with null matching only null,
     * and a null locator matches nothing. For example, index 3 with id null matches index 3 with
     * id null, but not index 3 with a non-null id.
     */
    private boolean isSameLocation(PageLocator a, PageLocator b) {
        if (a == null || b == null) {
            return false;
        }

        if (a.getPageIndex() == null) {
            if (b.getPageIndex() != null) {
                return false;
            }
        } else if (!a.getPageIndex().equals(b.getPageIndex())) {
            return false;
        }

        if (a.getPageId() == null) {
            if (b.getPageId() != null) {
                return false;
            }
        } else if (!a.getPageId().equals(b.getPageId())) {
            return false;
        }

        return true;
    }

    @Override
    public void setLastPage(PageLocator locator) {
        // Created on the first call and reused after that, so each book keeps one last-read record
        // that every call overwrites and saves.
        if (lastBookmark == null) {
            lastBookmark = new Bookmark(userBook.getId());
            lastBookmark.isLast = true;
        }

        lastBookmark.pageIndex = locator.getPageIndex();
        lastBookmark.pageId = locator.getPageId();

        lastBookmark.save();
    }

    @Override
    public PageLocator getLastPage() {
        // Returns a new locator copied from the record, or null before any position has been
        // stored.
        return lastBookmark == null ? null : BasePageLocator.builder().pageIndex(lastBookmark.pageIndex).pageId(lastBookmark.pageId).build();
    }

    @Override
    public void addBookmark(PageLocator locator) {
        // The bookmark is saved before it joins the in-memory list, and a registration event is
        // logged on every add.
        Bookmark bookmark = new Bookmark(userBook.getId());

        bookmark.pageIndex = locator.getPageIndex();
        bookmark.pageId = locator.getPageId();

        bookmark.save();

        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookmarkRegistrationEvent);
        bookmarks.add(bookmark);
    }

    @Override
    public boolean hasBookmark(PageLocator pageLocator) {
        for (Bookmark b: bookmarks) {
            // Stored bookmarks are passed as locators, so the same matching rule applies.
            if (isSameLocation(pageLocator, b)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeBookmark(PageLocator pageLocator) {
        // Deletes only the first match, from both the database and the list; the break is needed
        // because the list being iterated has just changed.
        for (Bookmark b: bookmarks) {
            if (isSameLocation(pageLocator, b)) {
                analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookmarkDeletionEvent);
                b.delete();
                bookmarks.remove(b);
                break;
            }
        }
    }

    @Override
    public ArrayList<? extends jp.velvaro.mdbooks.viewer.model.Bookmark> getBookmarks() {
        // Copies only page index and page id into the library's bookmark type, so callers get new
        // objects, not the stored entities.
        ArrayList<jp.velvaro.mdbooks.viewer.model.Bookmark> bookmarks =
                new ArrayList<>(this.bookmarks.size());

        for (Bookmark b: this.bookmarks) {
            bookmarks.add(
                    BaseBookmark.builder()
                            .pageIndex(b.pageIndex)
                            .pageId(b.pageId)
                            .build()
            );
        }

        return bookmarks;
    }

    @Override
    public void addHighlight(Highlight highlight) {
        // Copies every highlight field into a new database entity tied to this user book and saves
        // it; createdDate is not set here.
        jp.velvaro.mdviewer.data.model.Highlight entity =
                new jp.velvaro.mdviewer.data.model.Highlight(userBook.getId());

        entity.highlightId = highlight.getId();
        entity.format = highlight.getFormat();
        entity.pageId = highlight.getPageId();
        entity.text = highlight.getText();
        entity.color = highlight.getColor();
        entity.memo = highlight.getMemo();

        entity.save();
    }

    @Override
    public void removeHighlight(String highlightId) {
    }

    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        // Built from the stored entities on each call, including their created date.
        List<jp.velvaro.mdviewer.data.model.Highlight> entities = userBook.getHighlights();
        ArrayList<Highlight> highlights = new ArrayList<>(entities.size());

        for (jp.velvaro.mdviewer.data.model.Highlight h: entities) {
            highlights.add(
                    BaseHighlight.builder()
                            .id(h.highlightId)
                            .format(h.format)
                            .pageId(h.pageId)
                            .text(h.text)
                            .color(h.color)
                            .memo(h.memo)
                            .createdDate(h.createdDate)
                            .build()
            );
        }

        return highlights;
    }

    @Override
    public void setCacheData(String cache) {
        // A null cache leaves any stored value as it is.
        if (cache == null) {
            return;
        }

        Cache c = userBook.getCache();
        if (c == null) {
            // The first write creates this user book's cache record; later writes overwrite its
            // key.
            c = new Cache(userBook.getId());
        }
        c.key = cache;
        c.save();
    }

    @Override
    public String getCacheData() {
        Cache c = userBook.getCache();
        // Null when no cache record exists.
        return c == null ? null : c.key;
    }
}
