/*
 * Carries the activity the tap came from, so App can start the download or open sequence from it.
 * The book is found by bookId alone.
 */
package jp.velvaro.mdviewer.library;

import androidx.fragment.app.FragmentActivity;

/**
 * Posted on the AppBus when a book is tapped. The id is a shelf-book id from the shelf and a
 * user-book id from the purchase history; bookId names the book in both.
 */
public class BookSelectEvent {
    public final FragmentActivity activity;
    public final long id;
    public final String bookId;

    public BookSelectEvent(FragmentActivity activity, long id, String bookId) {
        this.activity = activity;
        this.id = id;
        this.bookId = bookId;
    }
}
