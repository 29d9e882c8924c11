/*
 * Bookmark value holding page index, page id and text; Lombok generates accessors, equality and a
 * builder.
 */
package jp.velvaro.mdbooks.viewer.model;

import androidx.annotation.Keep;

import lombok.Builder;
import lombok.Data;

@Keep
@Data
@Builder
public class BaseBookmark implements Bookmark {

    public Long pageIndex;
    public String pageId;
    public String text;
}
