/*
 * Links a user book to a shelf and gives it an ordering position on that shelf. save treats the
 * shelf and user book pair as unique: it reuses the id and position of an existing link for the
 * same pair. It then assigns the next position on the shelf if none is set, before handing off to
 * DBFlow's save.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class ShelfBook extends BaseModel {
    public long id;

    public double position; // 位置（0 は未定）

    Shelf shelf;

    UserBook userBook;

    // create

    public static ShelfBook create(Shelf shelf, UserBook userBook) {
        ShelfBook shelfBook = new ShelfBook();

        // Stubs that carry only the ids, which is all ShelfBook_Table writes for these two
        // references.
        shelfBook.shelf = new Shelf();
        shelfBook.shelf.id = shelf.id;

        shelfBook.userBook = new UserBook();
        shelfBook.userBook.userBookId = userBook.userBookId;

        shelfBook.save();
        return shelfBook;
    }

    // private

    private static double findMaxPosition(long shelfId) {
        // SQLite returns the bare position from the row holding the maximum; for example,
        // positions 1.0 and 2.0 yield 2.0, so save assigns 3.0.
        ShelfBook shelfBook = (ShelfBook)SQLite.select(ShelfBook_Table.bookPosition, Method.max(ShelfBook_Table.bookPosition))
                .from(ShelfBook.class)
                .where(ShelfBook_Table.shelfId.is(shelfId))
                .querySingle();

        return shelfBook.position;
    }

    // overrides

    @Override
    public boolean save() {
        // Must run before super.save, because adopting the existing row's id makes the library
        // update that row instead of inserting a second link for the same pair.
        ShelfBook result = new Select()
                .from(ShelfBook.class)
                .where(ShelfBook_Table.shelfId.is(getShelfId()))
                .and(ShelfBook_Table.userBookId.is(getUserBookId()))
                .querySingle();
        if (result != null) {
            this.id = result.id;
            // A position the caller set wins; otherwise the stored one is kept, so saving again
            // does not move the book.
            if (this.position == 0.0) this.position = result.position;
        }

        // if it's first, then position is 1.0
        if (position == 0.0) position = findMaxPosition(getShelfId()) + 1.0;

        return super.save();
    }

    // public

    public long getShelfId() {
        return shelf.id;
    }

    public UserBook loadUserBook() {
        // Replaces the id-only stub with the full row, and the field becomes null if no UserBook
        // has that id.
        userBook =  new Select()
                .from(UserBook.class)
                .where(UserBook_Table.userBookId.is(userBook.userBookId))
                .querySingle();

        return userBook;
    }

    public long getUserBookId() {
        return userBook.userBookId;
    }
}
