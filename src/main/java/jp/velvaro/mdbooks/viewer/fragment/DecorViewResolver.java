/*
 * Single-method interface giving the window's decor view, or null when there is none.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.view.View;

import androidx.annotation.Nullable;

/**
 * Gives the decor view whose system UI flags show and hide the viewer's bars.
 */
public interface DecorViewResolver {
    @Nullable
    View getDecorView();
}
