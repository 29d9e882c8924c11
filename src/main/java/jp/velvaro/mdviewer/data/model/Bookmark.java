package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;
import java.util.Objects;

/**
 * Bookmark row that also serves as the viewer's bookmark model. It is tied to a UserBook by id
 * only.
 */
public class Bookmark extends BaseModel implements
        jp.velvaro.mdbooks.viewer.model.Bookmark {

    long rowId;

    public Long pageIndex;

    public String pageId;

    private String text;

    public boolean isLast;

    public Date createdDate;

    UserBook userBook;

    public Bookmark() {
    }

    /**
     * Sets just userBookId on a fresh UserBook; all other UserBook fields stay at their defaults.
     */
    public Bookmark(long userBookId) {
        userBook = new UserBook();
        userBook.userBookId = userBookId;
    }

    @Override
    public boolean save() {
        // Every call resets createdDate to the current time, overwriting any value set earlier,
        // before the parent's save() runs.
        createdDate = new Date();
        return super.save();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public Long getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Two bookmarks are equal when userBook, pageIndex and pageId match, and then hash alike.
     * rowId, text, isLast and createdDate are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Bookmark other = (Bookmark) obj;
        if (userBook == null) {
            if (other.userBook != null) return false;
        } else if (!userBook.equals(other.userBook))
            return false;
        if (pageIndex == null) {
            if (other.pageIndex != null) return false;
        } else if (!pageIndex.equals(other.pageIndex))
            return false;
        if (pageId == null) {
            if (other.pageId != null) return false;
        } else if (!pageId.equals(other.pageId))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userBook, pageIndex, pageId);
    }
}
