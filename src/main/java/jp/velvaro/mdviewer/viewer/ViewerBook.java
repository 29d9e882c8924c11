/*
 * Adapts an AppBook to the viewer library's Book, copying path, ids, flags and title at
 * construction, and is passed to the viewer as an intent extra. When asked for content it picks a
 * key and a source. The key is either the sample key or the one from the stored right of the
 * user's book. The source is either a bundled asset or the downloaded file. Storage is backed by
 * the user book record when one exists.
 */
package jp.velvaro.mdviewer.viewer;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;

class ViewerBook implements Book {

    @Nullable
    @Override
    public TimeConsumer createTimeConsumer() {
        // No time consumer is supplied by the book.
        return null;
    }

    private String path;
    private long bookId;
    private boolean useBookFile;
    private boolean embedded;
    private File file;
    private String name;
    private byte[] key;

    ViewerBook(AppBook appBook) {
        path = appBook.getPermitKey();
        bookId = appBook.getUserBookId();
        useBookFile = appBook.isServiceMissing();
        embedded = appBook.isSample();

        file = AppFile.getBookFile(path);
        name = appBook.getFullTitle();
        if (embedded) {
            // Only sample books decrypt a key up front; others look theirs up each time a reader
            // is created.
            key = appBook.decryptKey();
        }
    }

    public String getPath() {
        return path;
    }

    String getDirectoryName() {
        // Returns the first path segment, so a/b/c gives a, and a path with no slash comes back
        // whole.
        return path.split("/")[0];
    }

    public long getBookId() { return bookId; }

    @Override
    public ContentReader createContentReader() throws IOException {
        // The key stays null for a non-sample book with no database record or no right.
        byte[] key = null;
        UserBook book = UserBook.findById(bookId);

        if (embedded) {
            key = this.key;
        } else if (book != null) {
            Right right = book.getRight();
            key = right == null ? null : right.getKeyBytes();
            // With useBookFile set, a non-sample book that has a record reads the bundled asset
            // for its book id instead of the file.
            if (useBookFile) {
                return ContentReaderFactory.createReader(AppFile.openAsset(book.getBookId()), key);
            }
        }

        File file = this.file;

        // fall back to the partially downloaded file
        if (!file.exists()) {
            file = new File(this.file.getPath() + ".tmp");
        }

        return ContentReaderFactory.createReader(file, key);
    }

    @Override
    public Storage createStorage() {
        UserBook book = UserBook.findById(bookId);
        if (book == null) {
            // Without a user book record, position and bookmarks go to a BaseStorage rather than
            // the database.
            return new BaseStorage();
        }
        else {
            return new ViewerStorage(book);
        }
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public String getName() {
        return name;
    }
}
