package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * Cache row keyed by rowId and linked to a UserBook by userBookId only.
 */
public class Cache extends BaseModel {

    long rowId;

    public String key;

    UserBook userBook;

    public Cache() {
    }

    public Cache(long userBookId) {
        userBook = new UserBook();
        userBook.userBookId = userBookId;
    }
}
