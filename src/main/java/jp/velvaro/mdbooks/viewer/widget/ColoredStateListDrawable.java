/*
 * Wraps a drawable and recolors it on each state change from a ColorStateList. The color for the
 * state, forced opaque, becomes an SRC_ATOP filter. The color's own alpha goes to setAlpha
 * instead, halved when the state set lacks state_enabled.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

@SuppressLint("RestrictedApi")
public class ColoredStateListDrawable extends DrawableWrapper {
    private ColorStateList tint;

    public ColoredStateListDrawable(Drawable drawable) {
        super(drawable);
    }

    public void setTintColorStateList(ColorStateList colorStateList) {
        this.tint = colorStateList;
    }

    @Override
    public boolean setState(int[] stateSet) {
        if (this.tint == null) {
            clearColorFilter();
            return super.setState(stateSet);
        }
        boolean enabledState = StateSet.stateSetMatches(new int[]{android.R.attr.state_enabled}, stateSet);
        int tintColor = this.tint.getColorForState(stateSet, this.tint.getDefaultColor());
        setColorFilter(new PorterDuffColorFilter(tintColor | 0xFF000000, PorterDuff.Mode.SRC_ATOP));
        // Example: a tint alpha of 0x80 (128) gives setAlpha(128) when enabled and round(64.0) =
        // 64 when disabled.
        int tintAlpha = tintColor >>> 24;
        setAlpha(Math.round(tintAlpha / 255f * (enabledState ? 1f : 0.5f) * 255));
        return super.setState(stateSet);
    }

    /**
     * Reporting stateful keeps the framework calling setState even when the wrapped drawable is
     * not stateful itself.
     */
    @Override
    public boolean isStateful() {
        return true;
    }
}
