/*
 * Declares what a viewer gets from a book: a content reader, which can fail with IOException, a
 * storage and an optional time consumer; being Serializable lets a Book be put in a fragment's
 * argument Bundle.
 */
package jp.velvaro.mdbooks.viewer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

@Keep
public interface Book extends Serializable {
  @NonNull
  ContentReader createContentReader() throws IOException;

  @NonNull
  Storage createStorage();

  @Nullable
  TimeConsumer createTimeConsumer();
}
