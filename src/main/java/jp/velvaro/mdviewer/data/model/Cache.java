package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Cache row keyed by userBookId, which holds the row id as Cache_Table names it, and linked to a
 * UserBook by id only.
 */
public class Cache extends BaseModel {

    long userBookId;

    public String key;

    UserBook userBook;

    public Cache() {
    }

    public Cache(long userBookId) {
        userBook = new UserBook();
        userBook.userBookId = userBookId;
    }
}
