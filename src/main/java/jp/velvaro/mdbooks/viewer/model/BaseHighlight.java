/*
 * Highlight value holding page index, page id, text, format, id, color, memo and creation date;
 * Lombok generates accessors, equals, hashCode, toString and a builder.
 */
package jp.velvaro.mdbooks.viewer.model;

import androidx.annotation.Keep;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Keep
@Data
@Builder
public class BaseHighlight implements Highlight {

    public Long pageIndex;
    public String pageId;
    public String text;
    public Long format;
    public String id;
    public String color;
    public String memo;
    public Date createdDate;
}
