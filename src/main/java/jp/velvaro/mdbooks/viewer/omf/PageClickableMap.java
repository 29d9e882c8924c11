/*
 * Holds the clickable areas of one page, parsed from string attributes, together with the map's
 * own width and height, which are used to scale the areas.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;
import java.util.ArrayList;

public class PageClickableMap implements Serializable{
    /**
     * Areas that have a target, kept in the order they were added.
     */
    ArrayList<PageClickableMapRect> rects = new ArrayList<PageClickableMapRect>();
    /**
     * The map's reference size; 0 until setSize, and then PageClickableMapView does not scale.
     */
    int height;
    int width;

    public PageClickableMapRect addRect(String target, int index, String left, String top, String width, String height) {
        PageClickableMapRect rect = new PageClickableMapRect();
        // Null or empty strings leave the defaults: target null, index -1, coordinates 0.
        if(null != target && !target.equals("")){
            rect.target  = target;
        }
        if(index >= 0){
            rect.index = index;
        }
        if(null != left && !left.equals("")){
            // Text that is not a number makes parseInt throw NumberFormatException.
            rect.left = Integer.parseInt(left);
        }
        if(null != top && !top.equals("")){
            rect.top  = Integer.parseInt(top);
        }
        if(null != width && !width.equals("")){
            rect.width = Integer.parseInt(width);
        }
        if(null != height && !height.equals("")){
            rect.height = Integer.parseInt(height);
        }

        // The area is returned even when it has no target and is not kept.
        if(null!=rect.target){
            rects.add(rect);
        }
        return rect;
    }

    public boolean hasRects(){
        return rects.size() > 0;
    }

    public boolean setSize(String width, String height){
       if(null!=width){
           // A negative value keeps the old one; the result is true only if both are positive, so
           // "800" and "0" give false.
           if(Integer.parseInt(width)>=0){
                this.width  = Integer.parseInt(width);
           }
       }
       if(null != height){
            if(Integer.parseInt(height)>=0) {
                this.height = Integer.parseInt(height);
            }
       }
       return this.width > 0 && this.height > 0;
    }

    interface Listener {

    }
}
