package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.ListFragment;

import jp.velvaro.mdbooks.viewer.R;

public class ThemeListFragment extends ListFragment {

    private ContextThemeWrapper themedContext;

    /**
     * Wraps the host context with R.style.ViewerTheme once, so views built from getContext() use that theme.
     * The wrapper is kept for the life of this fragment.
     */
    @Nullable
    @Override
    public Context getContext() {
        if (themedContext == null) {
            themedContext = new ContextThemeWrapper(super.getContext(), R.style.ViewerTheme);
        }
        return themedContext;
    }
}
