/*
 * Stores the table-of-contents list in a Bundle under the key "toc" and reads it back into a
 * TocFragment. injectArguments, called from TocFragment.onCreate, throws IllegalStateException
 * when the fragment has no arguments or when the key is missing.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.model.PageLocator;

public final class TocFragmentBuilder {
    private final Bundle args;

    public TocFragmentBuilder(@NonNull ArrayList<? extends PageLocator> tocEntries) {
        args = new Bundle();
        args.putSerializable("toc", tocEntries);
    }

    public static final void injectArguments(@NonNull TocFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
        }
        if (!args.containsKey("toc")) {
            throw new IllegalStateException("required argument toc is not set");
        }
        // Raw cast: the element type of the stored list is not checked.
        fragment.tocEntries = (ArrayList) args.getSerializable("toc");
    }

    @NonNull
    public static TocFragment create(@NonNull ArrayList<? extends PageLocator> tocEntries) {
        return new TocFragmentBuilder(tocEntries).build();
    }

    @NonNull
    public TocFragment build() {
        TocFragment fragment = new TocFragment();
        // Each build call on one builder shares this same Bundle object.
        fragment.setArguments(args);
        return fragment;
    }
}
