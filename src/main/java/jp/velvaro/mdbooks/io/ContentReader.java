/*
 * Interface for reading the named entries of a book file that may still be growing. Callers open
 * it first, then look entries up; isCompletion and the Listener tell whether more entries can
 * still appear.
 */
package jp.velvaro.mdbooks.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The entries of a book file, looked up by name (case-insensitive).
 */
public interface ContentReader extends Closeable {

    /**
     * Hears of entries found while a partly downloaded file grows; called on the UI thread.
     */
    interface Listener {
        /**
         * itemCount is the number of entries known so far; OmfParser only uses the call as a
         * signal to try again.
         */
        void onAddItem(int itemCount);
    }

    boolean open() throws IOException;

    void close() throws IOException;

    boolean containsItem(String name);

    int getItemCount();

    List<String> getItemNames();

    long getItemOffset(String name);

    /**
     * Null when the entry is absent or can't be read.
     */
    InputStream getItemStream(String name);

    /**
     * True once every entry of the file is known.
     */
    boolean isCompletion();

    void setListener(Listener listener);
}
