/*
 * Packs the navigation arguments into a Bundle under fixed keys, and later unpacks them into a
 * NavigationFragment's fields. create and build produce a fragment carrying that Bundle.
 * NavigationFragment calls injectArguments from onCreate, which checks each key before assigning
 * it and throws IllegalStateException on the first missing one.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public final class NavigationFragmentBuilder {
  private final Bundle mArguments;

  /**
   * The keys written here must match the ones read in injectArguments; book and tocList are stored
   * as Serializable.
   */
  public NavigationFragmentBuilder(@NonNull Book book, boolean bookmarkEnabled,
      boolean highlightEnabled, boolean textEnabled, @NonNull ArrayList<? extends PageLocator> tocList) {
    mArguments = new Bundle();
    mArguments.putSerializable("book", book);
    mArguments.putBoolean("bookmark", bookmarkEnabled);
    mArguments.putBoolean("highlight", highlightEnabled);
    mArguments.putBoolean("text", textEnabled);
    mArguments.putSerializable("toc", tocList);
  }

  public static final void injectArguments(@NonNull NavigationFragment fragment) {
    Bundle args = fragment.getArguments();
    // A fragment made with new NavigationFragment() and no setArguments call fails here.
    if(args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }

    if (!args.containsKey("bookmark")) {
      throw new java.lang.IllegalStateException("required argument bookmark is not set");
    }
    fragment.bookmarkEnabled = args.getBoolean("bookmark");
    if (!args.containsKey("highlight")) {
      throw new java.lang.IllegalStateException("required argument highlight is not set");
    }
    fragment.highlightEnabled = args.getBoolean("highlight");
    if (!args.containsKey("book")) {
      throw new java.lang.IllegalStateException("required argument book is not set");
    }
    fragment.book = (Book)args.getSerializable("book");
    if (!args.containsKey("toc")) {
      throw new java.lang.IllegalStateException("required argument toc is not set");
    }
    // Unchecked cast: the element type of the stored list is not verified.
    fragment.tocList = (ArrayList<? extends PageLocator>)args.getSerializable("toc");
    if (!args.containsKey("text")) {
      throw new java.lang.IllegalStateException("required argument text is not set");
    }
    fragment.textEnabled = args.getBoolean("text");
  }

  @NonNull
  public static NavigationFragment create(@NonNull Book book, boolean bookmarkEnabled,
      boolean highlightEnabled, boolean textEnabled, @NonNull ArrayList<? extends PageLocator> tocList) {
    return new NavigationFragmentBuilder(book,bookmarkEnabled,highlightEnabled,textEnabled,tocList).build();
  }

  @NonNull
  public NavigationFragment build() {
    NavigationFragment fragment = new NavigationFragment();
    // Each build call on one builder passes this same Bundle object.
    fragment.setArguments(mArguments);
    return fragment;
  }
}
