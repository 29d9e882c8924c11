/*
 * Carries bookmark and highlight removal requests as events on one private EventBus instance,
 * separate from EventBus's default bus. Only objects registered through this class receive them,
 * and they keep receiving until unregistered.
 */
package jp.velvaro.mdbooks.viewer.model;

import org.greenrobot.eventbus.EventBus;

public class StorageProxy {

    private static EventBus eventBus = new EventBus();

    public static void register(Object object) {
        eventBus.register(object);
    }

    public static void unregister(Object object) {
        eventBus.unregister(object);
    }

    public static class BookmarkRemoveEvent {
        public Bookmark bookmark;

        BookmarkRemoveEvent(Bookmark bookmark) {
            this.bookmark = bookmark;
        }
    }

    public static void removeBookmark(Bookmark bookmark) {
        eventBus.post(new BookmarkRemoveEvent(bookmark));
    }

    public static class HighlightRemoveEvent {
        public String id;

        HighlightRemoveEvent(String id) {
            this.id = id;
        }
    }

    public static void removeHighlight(String id) {
        eventBus.post(new HighlightRemoveEvent(id));
    }

}
