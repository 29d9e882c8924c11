/*
 * Both position fields are boxed, so either may be null. BaseStorage matches bookmarks on index
 * and id only, never on text.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.io.Serializable;

/**
 * A position in a book: a 0-based page index for fixed layout, a page id for reflow text, and a
 * text (a TOC title, a search query or a highlighted passage). Serializable because it travels in
 * intent extras.
 */
public interface PageLocator extends Serializable {

    String getPageId();

    Long getPageIndex();

    String getText();
}
