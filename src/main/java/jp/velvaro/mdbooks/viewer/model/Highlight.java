/*
 * A page locator with an id, which removeHighlight matches on, plus format, colour and memo.
 */
package jp.velvaro.mdbooks.viewer.model;

public interface Highlight extends PageLocator {

    String getId();

    Long getFormat();

    String getColor();

    String getMemo();
}
