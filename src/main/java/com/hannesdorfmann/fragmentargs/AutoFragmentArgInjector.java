/*
 * Passes the target to the generated builder that matches its runtime type, which fills the
 * target's fields from its arguments.
 */
package com.hannesdorfmann.fragmentargs;

import jp.velvaro.mdviewer.library.LibraryData;
import jp.velvaro.mdviewer.library.LibraryDataBuilder;
import jp.velvaro.mdviewer.library.ShelfFragment;
import jp.velvaro.mdviewer.library.ShelfFragmentBuilder;

/**
 * What the fragmentargs processor generates: FragmentArgs.inject loads this class by name and
 * hands each target to its builder.
 */
public final class AutoFragmentArgInjector implements FragmentArgsInjector {

  @Override
  public void inject(Object target) {
    if (target instanceof ShelfFragment) {
      ShelfFragmentBuilder.injectArguments((ShelfFragment) target);
    } else if (target instanceof LibraryData) {
      // Any other type of target falls through with no error and no change, so each class with
      // arguments needs its own branch here.
      LibraryDataBuilder.injectArguments((LibraryData) target);
    }
  }
}
