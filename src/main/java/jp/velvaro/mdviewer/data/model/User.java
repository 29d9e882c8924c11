/*
 * Holds a user identified only by a string id. It can create and look up users, and query that
 * user's Shelf rows of one type, sorted by position.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class User extends BaseModel {

    public String userId;

    public static User create(String userid) {
        User user = new User();
        user.userId = userid;
        // save() writes the row right away, so create() returns a user that is already stored.
        user.save();
        return user;
    }

    public static User findById(String userid) {
        return new Select().from(User.class).where(User_Table.userId.is(userid)).querySingle();
    }

    /** local shelf entries ****************/
    private Where<Shelf> queryShelvesByType(int type){
        // Matches this user's userId together with the given type, sorted by shelf_position in
        // ascending order.
        return
                new Select().from(Shelf.class)
                        .where(
                                Shelf_Table.userId.is(userId),
                                Shelf_Table.shelfType.is(type)
                        ).orderBy(
                                Shelf_Table.shelfPosition.asc()
                        );
    }
    public Shelf getShelfByType(int type){
        // Returns the first match in that order, which is the lowest position, or null when there
        // is no match.
        return queryShelvesByType(type).querySingle();
    }

    public List<Shelf> getShelvesByType(int type){
        return queryShelvesByType(type).queryList();
    }


}
