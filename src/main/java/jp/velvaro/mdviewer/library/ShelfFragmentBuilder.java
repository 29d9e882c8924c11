package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Writes ShelfFragment arguments under keys that injectArguments reads back, so the key strings
 * must match in both places.
 */
public final class ShelfFragmentBuilder {
    /**
     * Stores the arguments of the generated {@link ShelfFragment}.
     */
    private final Bundle mArguments;

    /**
     * The constructor for the {@link ShelfFragment}. It takes all required arguments as
     * parameter. Optional arguments will not be set.
     *
     */
    public ShelfFragmentBuilder(boolean secret, long shelfId) {
        mArguments = new Bundle();
        mArguments.putBoolean("secret", secret);
        mArguments.putLong("shelfId", shelfId);
    }

    /**
     * Injects the arguments of the {@link ShelfFragmentBuilder} into the fragment's fields.
     * Please note, that only fields that have been set on the {@link ShelfFragmentBuilder}
     * are injected. That means that the other fields will have their default values.
     *
     * @param fragment The fragment where the arguments should be injected in.
     */
    @SuppressWarnings("ConstantConditions")
    public static final void injectArguments(@NonNull ShelfFragment fragment) {
        Bundle args = fragment.getArguments();

        // A fragment created without this builder has no arguments and fails here.
        if (args == null) {
            throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
        }

        if (!args.containsKey("shelfId")) {
            throw new IllegalStateException("required argument shelfId is not set");
        }
        fragment.shelfId = args.getLong("shelfId");

        if (!args.containsKey("secret")) {
            throw new IllegalStateException("required argument secret is not set");
        }
        fragment.secret = args.getBoolean("secret");

        // seriesId is optional. When absent the field stays null, which means whole-shelf view.
        if (args.containsKey("seriesId")) {
            fragment.seriesId = args.getString("seriesId");
        }
    }

    @NonNull
    public static ShelfFragment newShelfFragment(boolean secret, long shelfId) {
        // Builds a whole-shelf fragment with no series set.
        return new ShelfFragmentBuilder(secret, shelfId).build();
    }

    /**
     * The parameters of the builder are written into the arguments of the generated fragment.
     *
     * @return The generated Fragment instance.
     */
    @NonNull
    public ShelfFragment build() {
        ShelfFragment fragment = new ShelfFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    public ShelfFragmentBuilder seriesId(@NonNull String seriesId) {
        // Any seriesId put here switches the fragment into series view.
        mArguments.putString("seriesId", seriesId);
        return this;
    }

    /**
     * Sets the arguments for {@link ShelfFragment} on the passed fragment.
     *
     * @param fragment The instance of {@link ShelfFragment}
     */
    @NonNull
    public <F extends ShelfFragment> F build(@NonNull F fragment) {
        // Every build call hands over this builder's one Bundle, so fragments built from the same
        // builder share it.
        fragment.setArguments(mArguments);
        return fragment;
    }
}
