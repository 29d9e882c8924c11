package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;

import jp.velvaro.mdbooks.viewer.Book;

/**
 * This Builder allows creating a new Fragment like {@link jp.velvaro.mdbooks.viewer.fragment.HighlightFragment} more convenient
 * by providing a builder pattern.
 */
public final class HighlightFragmentBuilder {
  private final Bundle args = new Bundle();

  public HighlightFragmentBuilder(@NonNull Book book) {
    // Stored under "book"; injectArguments reads the same key and casts it to Book, so both sides
    // must agree.
    args.putSerializable("book", book);
  }

  /**
   * Called from onCreate; throws instead of leaving book null when the arguments or the key are
   * missing.
   */
  public static final void injectArguments(@NonNull HighlightFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment with the corresponding FragmentArgs Builder? ");
    }

    if (!args.containsKey("book")) {
      throw new IllegalStateException("required argument book is not set");
    }
    fragment.book = (Book)args.getSerializable("book");
  }

  @NonNull
  public static HighlightFragment newInstance(@NonNull Book book) {
    return new HighlightFragmentBuilder(book)
    .build();
  }

  /**
  * @return A new instance of {@link jp.velvaro.mdbooks.viewer.fragment.HighlightFragment}
  * built with the given arguments.
  */
  @NonNull
  public HighlightFragment build() {
    HighlightFragment fragment = new HighlightFragment();
    fragment.setArguments(args);
    return fragment;
  }


}
