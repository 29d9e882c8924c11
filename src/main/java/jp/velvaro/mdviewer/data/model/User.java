package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

/**
 * The key is the caller-supplied userId; nothing in this class generates it.
 */
public class User extends BaseModel {

    public String userId;

    /**
     * userid is stored as given. There is no null check or lookup for an existing row here.
     */
    public static User create(String userid) {
        User user = new User();
        user.userId = userid;
        user.b();
        return user;
    }

    public static User findById(String userid) {
        return new Select().b(User.class).z(User_Table.userId.l(userid)).x();
    }

    /** local shelf entries ****************/
    private Where<Shelf> queryShelvesByType(int type){
        // Both shelf lookups share this filter (this user's id and the type), so changing it
        // affects both.
        return
                new Select().b(Shelf.class)
                        .z(
                                Shelf_Table.userId.l(userId),
                                Shelf_Table.shelfType.l(type)
                        ).C(
                                Shelf_Table.shelfPosition.d()
                        );
    }
    public Shelf getShelfByType(int type){
        return queryShelvesByType(type).x();
    }

    public List<Shelf> getShelvesByType(int type){
        return queryShelvesByType(type).w();
    }


}
