/*
 * Plain data for one clickable area, in the map's coordinates; an index of -1 means no index was
 * given.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;

public class PageClickableMapRect implements Serializable{
    public String target;
    public int index = -1;
    public int left;
    public int top;
    public int width;
    public int height;
}
