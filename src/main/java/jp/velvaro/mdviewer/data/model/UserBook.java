/*
 * Links one user to one book and, through the link's id, loads the bookmarks, cache, highlights
 * and rights tied to it. The user and book fields may hold objects that carry only their ids, as
 * create() and the table adapter build them. loadBook() replaces the book with the full stored
 * row. Every lookup below runs a new query and returns nothing cached.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;
import java.util.List;

/**
 * One row per user and book. The table allows duplicates, so save() does the uniqueness check.
 */
public class UserBook extends BaseModel{

    /**
     * Stays 0 until save() inserts a row or adopts an existing row's id. The getters below use it
     * as the foreign key value.
     */
    long userBookId;

    User user;

    Book book;

    public Date createdDate;

    /**
     * Only the ids are copied into fresh User and Book objects; the passed objects are not kept.
     * save() then inserts or adopts an existing row's id.
     */
    public static UserBook create(User user, Book book){
        UserBook userBook = new UserBook();
        userBook.user = new User();
        userBook.user.userId = user.userId;

        userBook.book = new Book();
        userBook.book.bookId = book.bookId;

        userBook.save();
        return userBook;
    }

    public static UserBook findById(long id) {
        return new Select().from(UserBook.class).where(UserBook_Table.userBookId.is(id)).querySingle();
    }

    public static UserBook findByUserAndBookId(User user, String bookid) {
        return new Select().from(UserBook.class)
                .where(UserBook_Table.userId.is(user.userId))
                .and(UserBook_Table.bookId.is(bookid))
                .querySingle();
    }

    public static List<UserBook> findByUser(User user) {
        return new Select().from(UserBook.class)
                .where(UserBook_Table.userId.is(user.userId))
                .queryList();
    }

    @Override
    public boolean save() {
        // find any existing object
        UserBook b = new Select().from(UserBook.class)
                .where(UserBook_Table.userId.is(getUserId()))
                .and(UserBook_Table.bookId.is(getBookId()))
                .querySingle();

        // already stored for this user and book: reuse its id and skip the insert
        if(b != null){
            // Copying the id makes this object refer to the stored row. Its createdDate is not
            // loaded from that row.
            userBookId = b.userBookId;
            // false tells the caller that nothing was written.
            return false;
        }
        // Set only on the insert path, so a row's createdDate records its first save.
        createdDate = new Date();

        // Runs only when no row exists for this user and book. The adapter then inserts and fills
        // userBookId from the new row.
        return super.save();
    }

    public List<Bookmark> getBookmarks(){
        return new Select().from(Bookmark.class)
                .where(Bookmark_Table.userBookIdProperty.is(userBookId)).queryList();
    }

    public Cache getCache(){
        return new Select().from(Cache.class)
                .where(Cache_Table.USER_BOOK_ID.is(userBookId)).querySingle();
    }

    /**
     * Joins through Book and Series to find this user's link to the next book in the same series,
     * by book number. For example, book 3 leads to book 4. Each loadBook() call runs a query, and
     * getSeries() must return a series for the condition to be built.
     */
    public UserBook findNextInSeries() {
        return new Select().from(UserBook.class)
                .join(Book.class, Join.JoinType.INNER).using(Book_Table.bookIdProperty)
                .join(Series.class, Join.JoinType.INNER).using(Series_Table.seriesId)
                .where(Series_Table.seriesId.is(loadBook().getSeries().seriesId))
                .and(Book_Table.bookNumberProperty.is(loadBook().bookNumber + 1))
                .and(UserBook_Table.userId.is(getUserId()))
                .querySingle();
    }

    public Book loadBook() {
        // Needs book to be non-null with a bookId. The query result replaces the field, so when no
        // Book row matches, book becomes null afterward.
        book = new Select().from(Book.class).where(Book_Table.bookIdProperty.is(book.bookId)).querySingle();
        return book;
    }

    public String getBookId(){
        return book.bookId;
    }
    public long getId(){
        return userBookId;
    }
    /**
     * Requires user to be non-null, as it is after create() or after loading a row whose user_id
     * is set.
     */
    public String getUserId(){
        return user.userId;
    }

    public List<Highlight> getHighlights(){
        return new Select().from(Highlight.class)
                .where(Highlight_Table.USER_BOOK_ID.is(userBookId)).queryList();
    }

    public Right getRight() {
        // Sorted by ID in descending order, so querySingle gives the right with the highest ID, or
        // null when there is none.
        return new Select().from(Right.class)
                .where(Right_Table.USER_BOOK_ID.is(userBookId))
                .orderBy(Right_Table.ID, false).querySingle();
    }

    public List<Right> getRights() {
        return new Select().from(Right.class)
                .where(Right_Table.USER_BOOK_ID.is(userBookId))
                .queryList();
    }
}
