package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

/**
 * highlightId is the NOT NULL primary key and is never generated, so set it before saving.
 */
public class Highlight extends BaseModel {
    public String highlightId;
    public Long format;
    public String pageId;
    public String text;
    public String color;
    public String memo;
    public Date createdDate;

    //外部キー
    UserBook userBook;

    public Highlight() {
    }

    /**
     * 作成日を設定してから保存する
     */
    @Override
    public boolean save() {
        // Only the first save sets createdDate; a resave of an existing highlight keeps it.
        if (createdDate == null) {
            createdDate = new Date();
        }
        return super.save();
    }

    public Highlight(long userBookId) {
        userBook = new UserBook();
        userBook.userBookId = userBookId;
    }
}
