/*
 * Describes a book by a file path and a byte key, and supplies a viewer with three things: a
 * content reader built from them, a storage and an empty time consumer.
 */
package jp.velvaro.mdbooks.viewer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

@Keep
public class BaseBook implements Book, Serializable {

  protected String path;
  protected byte[] key;


  /**
   * Leaves path and key null, so path must be set before createContentReader, because new File
   * throws NullPointerException on a null path.
   */
  public BaseBook() {
  }

  public BaseBook(String path, byte[] key) {
    this.path = path;
    this.key = key;
  }

  @NonNull
  @Override
  public ContentReader createContentReader() throws IOException {
    // Builds a new reader on every call; this object caches nothing.
    return ContentReaderFactory.createReader(new File(path), key);
  }

  @NonNull
  @Override
  public Storage createStorage() {
    return new BaseStorage();
  }

  @Nullable
  @Override
  public TimeConsumer createTimeConsumer() {
    // Always null, so callers must handle the @Nullable case.
    return null;
  }
}
