package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import jp.velvaro.mdbooks.viewer.Book;

/**
 * This Builder allows creating a new Fragment like {@link jp.velvaro.mdbooks.viewer.fragment.BookmarkFragment} more convenient
 * by providing a builder pattern.
 */
public final class BookmarkFragmentBuilder {
  private final Bundle args = new Bundle();

  /**
   * Stored under "book"; injectArguments reads the same key, so both must change together.
   */
  public BookmarkFragmentBuilder(@NonNull Book book) {
    args.putSerializable("book", book);
  }

  public static final void injectArguments(@NonNull BookmarkFragment fragment) {
    Bundle args = fragment.getArguments();
    // Fails at once when the fragment was not made through this builder, instead of leaving book
    // null.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }

    if (!args.containsKey("book")) {
      throw new IllegalStateException("required argument book is not set");
    }
    fragment.book = (Book)args.getSerializable("book");
  }

  @NonNull
  public static BookmarkFragment newInstance(@NonNull Book book) {
    return new BookmarkFragmentBuilder(book)
    .build();
  }

  /**
  * @return A new instance of {@link jp.velvaro.mdbooks.viewer.fragment.BookmarkFragment}
  * built with the given arguments.
  */
  @NonNull
  public BookmarkFragment build() {
    BookmarkFragment fragment = new BookmarkFragment();
    fragment.setArguments(args);
    return fragment;
  }


}
