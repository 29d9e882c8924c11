/*
 * Applies colour tints. Menu icons get a colour list read from a theme attribute, and an image
 * view gets one fixed colour through the compat API.
 */
package jp.velvaro.mdviewer.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Tints menu icons and images with a colour of the theme.
 */
public class TintUtils {

    /**
     * Tints every icon of menu with the colour attr has in theme (the context's own theme when 0).
     */
    public static void tintMenu(Context context, int theme, Menu menu, int attr) {
        // A wrapper context lets the attribute be read from another theme without changing the
        // caller's own theme.
        Context themed = theme == 0 ? context : new ContextThemeWrapper(context, theme);
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        ColorStateList color = a.getColorStateList(0);
        // The TypedArray is recycled as soon as the colour is read. A missing attribute leaves
        // color null, and then every icon stays untinted.
        a.recycle();
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null && color != null) {
                // mutate gives the icon its own state, so the tint does not reach other users of
                // the same drawable. The wrapped drawable is set back because wrap may return a
                // new object.
                icon = DrawableCompat.wrap(icon).mutate();
                DrawableCompat.setTintList(icon, color);
                menu.getItem(i).setIcon(icon);
            }
        }
    }

    public static void tintImage(ImageView imageView, int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }
}
