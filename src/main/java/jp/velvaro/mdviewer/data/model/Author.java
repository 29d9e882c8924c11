package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Author extends BaseModel {
    public String authorId;
    public String authorName;
    public String authorKana;

    /**
     * Fills all three fields and calls save() on the new instance before returning it.
     */
    public static Author create(String authorId, String authorName, String authorKana) {
        Author author = new Author();
        author.authorId = authorId;
        author.authorName = authorName;
        author.authorKana = authorKana;
        author.save();
        return author;
    }
}
