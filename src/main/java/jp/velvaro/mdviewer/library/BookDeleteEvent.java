/*
 * Carries the id that App's onBookDelete passes to AppFile.deleteBook.
 */
package jp.velvaro.mdviewer.library;

/**
 * Event posted before a book no user holds any more is deleted, carrying its id.
 */
public class BookDeleteEvent {
    public String bookId;

    public BookDeleteEvent(String bookId) {
        this.bookId = bookId;
    }
}
