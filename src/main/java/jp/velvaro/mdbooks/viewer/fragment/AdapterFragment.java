/*
 * Has no view of its own and forwards every activity result it gets to its parent fragment
 * unchanged.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Headless target of the navigation pages, which live in the same fragment manager. A result is
 * handed on to the parent, the navigation fragment.
 */
public class AdapterFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment must be nested in a parent fragment, because getParentFragment returns null
        // for a fragment added straight to an activity.
        getParentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
