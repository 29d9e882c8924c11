/*
 * Shelf model for DBFlow: a named, ordered shelf that belongs to one user. Any call to save first
 * fills an unset position with the next slot after the user's highest shelf, then stamps
 * updatedAt.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

public class Shelf extends BaseModel {
    long id;
    public String name;
    public int type;    // 本棚のタイプ（0: 通常、1: シークレット）

    public double position; // 順序（0 は未定）
    public Date updatedAt;

    User user;

    public static Shelf create(User user, String name, int type) {
        Shelf shelf = new Shelf();

        // Copies only userId into a fresh User, so the shelf refers to its user by id without
        // holding the caller's object.
        shelf.user = new User();
        shelf.user.userId = user.userId;

        shelf.name = name;
        shelf.type = type;
        shelf.save();

        return shelf;
    }

    // private

    private static double findLastPosition(String userId) {
        Method max_position = Method.max(Shelf_Table.shelfPosition);
        // SQLite returns the bare position column from the row holding the maximum, so the loaded
        // shelf carries the largest position among this user's shelves.
        Shelf shelf = new Select(Shelf_Table.shelfPosition, max_position).from(Shelf.class).where(Shelf_Table.userId.is(userId)).querySingle();

        return shelf.position;
    }

    // overrides

    @Override
    public boolean save() {
        // 0.0 means unset, so a new shelf for a user whose shelves sit at 1.0 and 2.0 gets 3.0; a
        // nonzero position set by the caller is kept.
        if (position == 0.0)
            position = findLastPosition(getUserId()) + 1.0;
        updatedAt = new Date();

        return super.save();
    }

    // public

    public long countBooks() {
        return new Select(Method.count())
                .from(ShelfBook.class)
                .where(ShelfBook_Table.shelfId.is(id))
                .count();
    }

    public long getId() {
        return id;
    }

    public String getUserId() {
        return user.userId;
    }

    public boolean hasBooks() {
        return new Select().from(ShelfBook.class).where(ShelfBook_Table.shelfId.is(id)).hasData();
    }

    public boolean isSecret() {
        // Type 1 is secret; any other value, including 0, counts as a normal shelf.
        return type == 1;
    }
}
