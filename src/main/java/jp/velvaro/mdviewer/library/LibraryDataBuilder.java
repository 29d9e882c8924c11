package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Builds LibraryData with secretMode stored in its arguments. LibraryData.add creates the fragment
 * through newLibraryData.
 */
public final class LibraryDataBuilder  {
  private final Bundle mArguments = new Bundle();

  public LibraryDataBuilder(boolean secretMode) {
    mArguments.putBoolean("secretMode", secretMode);
  }

  /**
   * Injects the arguments which have been set with the {@link LibraryDataBuilder} into the
   * given target.
   * @param target The fragment to inject the arguments in
   */
  public static final void injectArguments(@NonNull LibraryData target) {
    Bundle args = target.getArguments();
    // Fails for a fragment created without this builder, for example with the plain constructor.
    if (args == null) {
      throw new IllegalStateException("No arguments set. Have you setup this Fragment "
              + "with the corresponding FragmentArgs Builder? ");
    }
    if (!args.containsKey("secretMode")) {
      throw new IllegalStateException("required argument secretMode is not set");
    }
    // setSecretMode posts a SecretModeChangeEvent when the value differs from the field (false on
    // a new instance), so the target's bus must already exist.
    target.setSecretMode(args.getBoolean("secretMode"));
  }

  /**
   * Creates a new Fragment of type {@link LibraryData}
   * initialized with the arguments set in this builder.
   * equals calling the {@link #build()} method
   */
  @NonNull
  public static LibraryData newLibraryData(boolean secretMode) {
    return new LibraryDataBuilder(secretMode).build();
  }
  /**
   * Creates a new Fragment of type {@link LibraryData}
   * initialized with the arguments set in this builder
   */
  @NonNull
  public LibraryData build() {
    LibraryData fragment = new LibraryData();

    // Every build call on one builder passes this same Bundle instance.
    fragment.setArguments(mArguments);
    return fragment;
  }

  /**
   * Injects the arguments which have been set with the {@link LibraryDataBuilder} into the
   * given fragment.
   * This method returns exactly the same instance of the fragment as passed to this method.
   *
   * @param fragment the fragment to inject the arguments in
   * @param <F> The fragment type extending {@link LibraryData}
   * @return The given fragment with arguments set
   */
  @NonNull
  public <F extends LibraryData> F build(@NonNull F fragment) {
    fragment.setArguments(mArguments);
    return fragment;
  }
}
