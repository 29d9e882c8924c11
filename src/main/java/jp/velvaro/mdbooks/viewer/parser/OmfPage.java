/*
 * Per-page record built by OmfParser. Index, document and spread side are fixed at creation. The
 * spread index is set by the constructor's numbering, and the image, size and link map are filled
 * in when the page is processed.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.Serializable;

import jp.velvaro.mdbooks.viewer.omf.PageClickableMap;

/**
 * One page of a fixed-layout book: its place, the image entry that shows it and the image size
 * (0 until known).
 */
public class OmfPage implements Serializable {

    private final int index;
    /**
     * Pages with the same value are shown together; a spread holds at most two pages.
     */
    int spreadIndex;
    private final PageSpread spread;
    private int width;
    private int height;
    final String document;
    /**
     * Null until readPage finds the first img or image element in the document.
     */
    String image;
    PageClickableMap clickableMap;

    OmfPage(int index, String document, PageSpread spread) {
        this.index = index;
        this.document = document;
        this.spread = spread;
    }

    public int getIndex() {
        return index;
    }

    public int getSpreadIndex() {
        return spreadIndex;
    }

    public PageSpread getSpread() {
        return spread;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Null when the page has no link areas.
     */
    public PageClickableMap getClickableMap() {
        return clickableMap;
    }
}
