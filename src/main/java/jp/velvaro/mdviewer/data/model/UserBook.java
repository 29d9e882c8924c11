package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;
import java.util.List;

/**
 * One row per user and book. The table allows duplicates, so b() does the uniqueness check.
 */
public class UserBook extends BaseModel{

    long userBookId;

    User user;

    Book book;

    public Date createdDate;

    /**
     * Only the ids are copied into fresh User and Book objects; the passed objects are not kept.
     * b() then inserts or adopts an existing row's id.
     */
    public static UserBook create(User user, Book book){
        UserBook userBook = new UserBook();
        userBook.user = new User();
        userBook.user.userId = user.userId;

        userBook.book = new Book();
        userBook.book.bookId = book.bookId;

        userBook.b();
        return userBook;
    }

    public static UserBook findById(long id) {
        return new Select().b(UserBook.class).z(UserBook_Table.userBookId.l(id)).x();
    }

    public static UserBook findByUserAndBookId(User user, String bookid) {
        return new Select().b(UserBook.class)
                .z(UserBook_Table.userId.l(user.userId))
                .y(UserBook_Table.bookId.l(bookid))
                .x();
    }

    public static List<UserBook> findByUser(User user) {
        return new Select().b(UserBook.class)
                .z(UserBook_Table.userId.l(user.userId))
                .w();
    }

    @Override
    public boolean b() {
        // find any existing object
        UserBook b = new Select().b(UserBook.class)
                .z(UserBook_Table.userId.l(getUserId()))
                .y(UserBook_Table.bookId.l(getBookId()))
                .x();

        // already stored for this user and book: reuse its id and skip the insert
        if(b != null){
            userBookId = b.userBookId;
            return false;
        }
        // Set only on the insert path. When a row already exists, only its id is copied and this
        // date stays as it was.
        createdDate = new Date();

        return super.b();
    }

    public List<Bookmark> getBookmarks(){
        return new Select().b(Bookmark.class)
                .z(Bookmark_Table.userBookIdProperty.l(userBookId)).w();
    }

    public Cache getCache(){
        return new Select().b(Cache.class)
                .z(Cache_Table.USER_BOOK_ID.l(userBookId)).x();
    }

    /**
     * Same series, bookNumber one higher. Book 3 looks for book 4. loadBook runs twice,
     * re-querying each time.
     */
    public UserBook findNextInSeries() {
        return new Select().b(UserBook.class)
                .D(Book.class, Join.JoinType.INNER).e(Book_Table.bookIdProperty)
                .D(Series.class, Join.JoinType.INNER).e(Series_Table.seriesId)
                .z(Series_Table.seriesId.l(loadBook().getSeries().seriesId))
                .y(Book_Table.bookNumberProperty.l(loadBook().bookNumber + 1))
                .y(UserBook_Table.userId.l(getUserId()))
                .x();
    }

    public Book loadBook() {
        // Replaces book with the stored row, or with null when no Book has this bookId.
        book = new Select().b(Book.class).z(Book_Table.bookIdProperty.l(book.bookId)).x();
        return book;
    }

    public String getBookId(){
        return book.bookId;
    }
    public long getId(){
        return userBookId;
    }
    public String getUserId(){
        return user.userId;
    }

    public List<Highlight> getHighlights(){
        return new Select().b(Highlight.class)
                .z(Highlight_Table.USER_BOOK_ID.l(userBookId)).w();
    }

    public Right getRight() {
        return new Select().b(Right.class)
                .z(Right_Table.USER_BOOK_ID.l(userBookId))
                .D(Right_Table.ID, false).x();
    }

    public List<Right> getRights() {
        return new Select().b(Right.class)
                .z(Right_Table.USER_BOOK_ID.l(userBookId))
                .w();
    }
}
