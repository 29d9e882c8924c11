/*
 * Checks shelves, series, ordering, moves, deletions and per-book records against a Robolectric
 * SQLite database. Before each test DB is initialized for a new random user id. Books come from
 * MDCMSPermit objects built by permit(), and results are read back through shelf cursors. The
 * helpers turn a cursor into a comma-joined string of one column, or find a row's _id by a name.
 * They always close the cursor they are given, so a caller must not read it again.
 */
package jp.velvaro.mdviewer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.model.Bookmark;
import jp.velvaro.mdviewer.data.model.Cache;
import jp.velvaro.mdviewer.data.model.Highlight;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.User;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookDeleteEvent;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Before
    public void setUp() {
        // DB keeps its user across tests, and a fresh database needs a user it has not seen.
        DB.initialize(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString());
    }

    /**
     * The service id is fixed at "12", so the tests expect book ids "12/" + permitId; for example,
     * permit("345", …) gives "12/345". The tests rely on titleRead and authorRead for the Title
     * and Author orders, and on row for order within a series.
     */
    public static MDCMSPermit permit(String permitId, String titleId, String titleRead, String authorId, String authorRead, int row) {
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = "12";
        permit.permit_id = permitId;
        permit.permit_name = "Book " + permitId;
        permit.publisher_id = "p1";
        permit.title_id = titleId;
        permit.title_name = "Series " + titleId;
        permit.title_read = titleRead;
        permit.author_id = authorId;
        permit.author_name = "Author " + authorId;
        permit.author_read = authorRead;
        permit.row = row;
        return permit;
    }

    static long shelfId(boolean secret) {
        // Takes the first shelf of the normal or secret list; a fresh user is expected to have
        // exactly one of each. An empty list throws.
        return DB.getShelves(secret).get(0).getId();
    }

    /** A column of a shelf cursor, in its order. */
    static String column(Cursor cursor, String column) {
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            // No separator goes before the first value, and an empty cursor yields "", which the
            // tests use to assert an empty shelf or series list.
            values.append(values.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return values.toString();
    }

    static String names(Cursor cursor) {
        return column(cursor, "book_name");
    }

    static String books(long shelfId) {
        return names(DB.queryShelfBooksSorted(shelfId, DB.SortType.Default).getCursor());
    }

    static String series(long shelfId) {
        return column(DB.queryShelfSeriesSorted(shelfId, DB.SortType.Default).getCursor(), "series_name");
    }

    /** The row id (_id) of the shelf cursor's row whose column holds value. */
    static long rowId(Cursor cursor, String column, String value) {
        try {
            while (cursor.moveToNext()) {
                if (value.equals(cursor.getString(cursor.getColumnIndex(column)))) {
                    // Returns _id, the value the tests hand to the move, delete and drag calls.
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
            // With no match the test fails and names the missing value; the finally block closes
            // the cursor on both paths.
            throw new AssertionError(value + " not found");
        } finally {
            cursor.close();
        }
    }

    static long shelfBookId(long shelfId, String bookName) {
        return rowId(DB.queryShelfBooksSorted(shelfId, DB.SortType.Default).getCursor(), "book_name", bookName);
    }

    static long shelfSeriesId(long shelfId, String seriesName) {
        return rowId(DB.queryShelfSeriesSorted(shelfId, DB.SortType.Default).getCursor(), "series_name", seriesName);
    }

    static String shelfNames(List<Shelf> shelves) {
        // Names keep the list's order, so the tests can assert shelf order.
        StringBuilder names = new StringBuilder();
        for (Shelf shelf : shelves) {
            names.append(names.length() == 0 ? "" : ",").append(shelf.name);
        }
        return names.toString();
    }

    /**
     * EventBus delivers only to public, non-static subscriber methods, hence the public class and
     * method; ids records book ids in the order the events arrive.
     */
    public static class DeletedBooks {
        final List<String> ids = new ArrayList<>();

        @Subscribe
        public void onBookDelete(BookDeleteEvent event) {
            ids.add(event.bookId);
        }
    }

    /** Books 2 and 1 of series t1 (reading "b", author au1 "y") and book 3 of t2 ("c", au2 "x"). */
    static void addThreeBooks() {
        // Added in the order 2, 3, 1, so add order differs from both volume order and title order.
        DB.addBookFromPermit(permit("2", "t1", "b", "au1", "y", 1));
        DB.addBookFromPermit(permit("3", "t2", "c", "au2", "x", 1));
        DB.addBookFromPermit(permit("1", "t1", "b", "au1", "y", 2));
    }

    @Test
    public void guestGetsNormalAndSecretShelf() {
        // Switching to null is expected to make "guest" the current user.
        DB.switchUser(null);

        assertEquals("guest", DB.getCurrentUserId());
        List<Shelf> normal = DB.getShelves(false);
        List<Shelf> secret = DB.getShelves(true);
        assertEquals(1, normal.size());
        assertEquals("本棚", normal.get(0).name);
        assertEquals(1, secret.size());
        assertEquals("シークレット本棚", secret.get(0).name);
    }

    @Test
    public void addBookFromPermitPutsItOnTheNormalShelfOnce() {
        UserBook userBook = DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));

        // Adding the same permit again is expected to return the existing user book (same id), not
        // a second one.
        assertEquals(userBook.getId(), DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1)).getId());
        assertEquals("12/345", DB.findUserBook("12/345").getBookId());
        assertEquals("Series t1", DB.getSeries("t1").name);
        assertEquals("Book 345", names(DB.queryShelfBooksSorted(shelfId(false), DB.SortType.Default).getCursor()));
        // The secret shelf receives nothing from a plain add.
        assertEquals("", names(DB.queryShelfBooksSorted(shelfId(true), DB.SortType.Default).getCursor()));
        assertNull(DB.findUserBook("12/999"));
    }

    @Test
    public void firstLoginAdoptsTheGuestsRows() {
        DB.switchUser(null);
        DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));
        Shelf second = DB.getOrCreateShelf(false);
        second.name = "second";
        second.save();

        // A never-seen user id logs in after the guest added a book and a second shelf. The new
        // user is expected to take over that book and both normal shelves, keep a single secret
        // shelf, and leave no guest user row.
        DB.switchUser(UUID.randomUUID().toString());

        assertEquals("12/345", DB.getUserBooks().get(0).getBookId());
        assertEquals("本棚,second", shelfNames(DB.getShelves(false)));
        assertEquals(1, DB.getShelves(true).size());
        assertNull(User.findById("guest"));
    }

    @Test
    public void shelfBooksAndSeriesSortInEveryOrder() {
        addThreeBooks();
        long shelf = shelfId(false);

        // Default and Add list the books newest first: 1, 3, 2. Title sorts by title reading, b
        // (t1) before c (t2), then by row: Book 2 (row 1), Book 1 (row 2), Book 3. Author sorts by
        // author reading, x (au2) before y (au1): Book 3, then Book 2 and Book 1 by row.
        assertEquals("Book 1,Book 3,Book 2", books(shelf));
        assertEquals("Book 2,Book 1,Book 3", names(DB.queryShelfBooksSorted(shelf, DB.SortType.Title).getCursor()));
        assertEquals("Book 3,Book 2,Book 1", names(DB.queryShelfBooksSorted(shelf, DB.SortType.Author).getCursor()));
        assertEquals("Book 1,Book 3,Book 2", names(DB.queryShelfBooksSorted(shelf, DB.SortType.Add).getCursor()));
        // One series lists its books by row: Book 2 (row 1), then Book 1 (row 2).
        assertEquals("Book 2,Book 1", names(DB.queryShelfBooks(shelf, "t1").getCursor()));

        // For series the Default order (t2, t1) differs from the Add order (t1, t2), though the
        // two agree for books. Title and Author follow the readings above.
        assertEquals("Series t2,Series t1", series(shelf));
        assertEquals("Series t1,Series t2", column(DB.queryShelfSeriesSorted(shelf, DB.SortType.Title).getCursor(), "series_name"));
        assertEquals("Series t2,Series t1", column(DB.queryShelfSeriesSorted(shelf, DB.SortType.Author).getCursor(), "series_name"));
        assertEquals("Series t1,Series t2", column(DB.queryShelfSeriesSorted(shelf, DB.SortType.Add).getCursor(), "series_name"));
    }

    @Test
    public void movingABookToTheSecretShelfTakesItsSeriesAlong() {
        addThreeBooks();
        long normal = shelfId(false);
        long secret = shelfId(true);

        // Book 3 is the only book of t2, so moving it is expected to carry Series t2 to the secret
        // shelf as well; the secret shelf then holds only 12/3.
        DB.moveBooksToShelf(new long[] {shelfBookId(normal, "Book 3")}, true);

        assertEquals("Book 1,Book 2", books(normal));
        assertEquals("Series t1", series(normal));
        assertEquals("Book 3", books(secret));
        assertEquals("Series t2", series(secret));
        assertEquals("12/3", DB.getSecretShelfBooks().get(0).bookId);
        assertEquals(1, DB.getSecretShelfBooks().size());

        // The series id is read from the secret shelf's cursor. Moving the series back empties
        // that shelf, and t2 returns first in the normal shelf's Default series order.
        DB.moveSeriesToShelf(new long[] {shelfSeriesId(secret, "Series t2")}, false);

        assertEquals("", books(secret));
        assertEquals("", series(secret));
        assertEquals("Series t2,Series t1", series(normal));
    }

    @Test
    public void movingASeriesToAnotherShelfMovesItsBooks() {
        addThreeBooks();
        long normal = shelfId(false);
        // A new, empty normal shelf, placed after the default one.
        Shelf other = DB.getOrCreateShelf(false);

        // Moving Series t1 takes Book 1 and Book 2 with it and leaves Book 3 with t2 on the
        // default shelf.
        DB.moveSeriesToShelfId(new long[] {shelfSeriesId(normal, "Series t1")}, other.getId());

        assertEquals("Book 3", books(normal));
        assertEquals("Series t2", series(normal));
        assertEquals("Book 1,Book 2", books(other.getId()));
        assertEquals("Series t1", series(other.getId()));
    }

    @Test
    public void newShelvesGoLastAndAShelfMovesBetweenItsNeighbours() {
        // Each getOrCreateShelf call is expected to add a shelf after the existing ones; the names
        // are saved so the order can be read back.
        Shelf second = DB.getOrCreateShelf(false);
        second.name = "second";
        second.save();
        Shelf third = DB.getOrCreateShelf(false);
        third.name = "third";
        third.save();
        List<Shelf> shelves = DB.getShelves(false);
        assertEquals("本棚,second,third", shelfNames(shelves));

        // Moves the shelf at index 2 (third) to index 1, between the default shelf and second.
        DB.reorderShelves(shelves, 2, 1);

        assertEquals("本棚,third,second", shelfNames(DB.getShelves(false)));
    }

    @Test
    public void draggingABookSetsItBetweenItsNewNeighbours() {
        addThreeBooks();
        long shelf = shelfId(false);
        // The Default order is Book 1, Book 3, Book 2, so Book 2 is at position 2. Moving it from
        // 2 to 0 should give Book 2, Book 1, Book 3. The test opened this cursor, so it closes it
        // after the call.
        Cursor cursor = DB.queryShelfBooksSorted(shelf, DB.SortType.Default).getCursor();

        DB.updateItemPosition(cursor, shelfBookId(shelf, "Book 2"), 2, 0, false);
        cursor.close();

        assertEquals("Book 2,Book 1,Book 3", books(shelf));
    }

    @Test
    public void deletingAShelfDeletesItsBooksAndTheirRows() {
        addThreeBooks();
        Shelf other = DB.getOrCreateShelf(false);
        // The other shelf now holds Series t1, that is, user books 12/1 and 12/2.
        DB.moveSeriesToShelfId(new long[] {shelfSeriesId(shelfId(false), "Series t1")}, other.getId());
        UserBook userBook = DB.findUserBook("12/1");
        DB.addRight(new byte[16], null, userBook);
        new Bookmark(userBook.getId()).save();
        DeletedBooks deleted = new DeletedBooks();
        // Registered only around the delete, so the deletion can be checked for one
        // BookDeleteEvent per removed book.
        AppBus.registerSubscriber(deleted);
        assertTrue(other.hasBooks());

        // Deleting the shelf is expected to remove its books together with the right and bookmark
        // attached to 12/1.
        DB.deleteShelf(other.getId());
        AppBus.unregisterSubscriber(deleted);

        assertEquals(1, DB.getShelves(false).size());
        assertNull(DB.findUserBook("12/1"));
        assertNull(DB.findUserBook("12/2"));
        assertNull(userBook.getRight());
        assertTrue(userBook.getBookmarks().isEmpty());
        // The events are expected for 12/2 and then 12/1.
        assertEquals("[12/2, 12/1]", deleted.ids.toString());
        // Book 3 on the default shelf is untouched, and only the default normal shelf remains.
        assertEquals("Book 3", books(shelfId(false)));
    }

    @Test
    public void deletingShelfBooksAndSeriesRemovesEmptiedSeries() {
        addThreeBooks();
        long shelf = shelfId(false);

        // Book 3 was the only book of Series t2, so the series is expected to go with it.
        DB.deleteShelfBooks(new long[] {shelfBookId(shelf, "Book 3")});

        assertNull(DB.findUserBook("12/3"));
        assertEquals("Book 1,Book 2", books(shelf));
        assertEquals("Series t1", series(shelf));

        // Deleting a series removes all its books and leaves the shelf empty.
        DB.deleteShelfSeries(new long[] {shelfSeriesId(shelf, "Series t1")});

        assertNull(DB.findUserBook("12/1"));
        assertEquals("", books(shelf));
        assertEquals("", series(shelf));
    }

    @Test
    public void deletingAUserBookCascadesToItsRecords() {
        UserBook userBook = DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));
        // A highlight and a cache are attached so the deletion can be checked for removing them
        // too.
        Highlight highlight = new Highlight(userBook.getId());
        highlight.highlightId = "h1";
        highlight.save();
        new Cache(userBook.getId()).save();

        DB.deleteUserBook(userBook);

        assertNull(DB.findUserBook("12/345"));
        assertTrue(userBook.getHighlights().isEmpty());
        assertNull(userBook.getCache());
        assertEquals("", books(shelfId(false)));
    }

    @Test
    public void aRightKeepsItsKeyAndExpirationEncrypted() {
        UserBook userBook = DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));
        byte[] key = "0123456789abcdef".getBytes();
        DB.addRight(key, "2030-01-01", userBook);

        // A second right for the same book is expected to replace the first rather than add to it:
        // one right, holding the second call's expiration.
        DB.addRight(key, "2031-01-01", userBook);

        assertEquals(1, userBook.getRights().size());
        // Reloading by id checks the stored values, and the 16 key bytes must come back unchanged.
        Right right = UserBook.findById(userBook.getId()).getRight();
        assertArrayEquals(key, right.getKeyBytes());
        assertEquals("2031-01-01", right.getExpiration());
    }

    @Test
    public void bookmarksHighlightsAndCacheBelongToTheirUserBook() {
        UserBook userBook = DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));
        UserBook other = DB.addBookFromPermit(permit("346", "t1", "a", "au1", "a", 2));
        Bookmark last = new Bookmark(userBook.getId());
        last.isLast = true;
        last.pageIndex = 9L;
        last.save();
        Bookmark mark = new Bookmark(userBook.getId());
        mark.pageId = "p5";
        mark.save();
        Highlight highlight = new Highlight(userBook.getId());
        highlight.highlightId = "h1";
        highlight.text = "passage";
        highlight.save();
        Cache cache = new Cache(userBook.getId());
        cache.key = "{\"page\":3}";
        cache.save();
        // The other book's bookmark and its missing cache check that records stay with their own
        // user book.
        new Bookmark(other.getId()).save();

        mark.delete();

        // Once mark is deleted, only the last-read bookmark with page index 9 is left.
        List<Bookmark> bookmarks = userBook.getBookmarks();
        assertEquals(1, bookmarks.size());
        assertTrue(bookmarks.get(0).isLast);
        assertEquals(Long.valueOf(9), bookmarks.get(0).getPageIndex());
        assertEquals("passage", userBook.getHighlights().get(0).text);
        assertEquals("{\"page\":3}", userBook.getCache().key);
        assertNull(other.getCache());
    }

    @Test
    public void theNextVolumeIsTheUsersOwnInTheSameSeries() {
        // Volume 2 belongs to the setUp user. The new user owns only volume 1, so no next volume
        // is expected until this user adds volume 2.
        DB.addBookFromPermit(permit("2", "t1", "a", "au1", "a", 2));
        DB.switchUser(UUID.randomUUID().toString());
        UserBook first = DB.addBookFromPermit(permit("1", "t1", "a", "au1", "a", 1));

        assertNull(first.findNextInSeries());
        assertEquals("Series t1", first.loadBook().getSeries().name);

        UserBook second = DB.addBookFromPermit(permit("2", "t1", "a", "au1", "a", 2));

        assertEquals(second.getId(), first.findNextInSeries().getId());
    }

    @Test
    public void upgradeFromVersion1NamesTheDefaultShelvesFromTheStrings() {
        Context context = RuntimeEnvironment.getApplication();
        // Opens the app's database file directly, bypassing DB.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("AppDatabase.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("shelf_name", "Bookshelf");
        // A null where clause renames every shelf row to "Bookshelf".
        database.update("Shelf", values, null, null);
        // setVersion sets the file's user_version, and close() releases it. DB.initialize then
        // reopens the file as version 1 and goes through the upgrade the test expects.
        database.setVersion(1);
        database.close();

        DB.initialize(context, DB.getCurrentUserId());

        // The default shelves are expected to carry the resource names again instead of
        // "Bookshelf".
        assertEquals("本棚", DB.getShelves(false).get(0).name);
        assertEquals("シークレット本棚", DB.getShelves(true).get(0).name);
    }
}
