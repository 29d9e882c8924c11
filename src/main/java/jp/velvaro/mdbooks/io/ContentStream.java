/*
 * Interface for reading a book file's bytes at any position. fillBuffer and clearBuffer bracket a
 * range held in memory, and the value of length can grow between calls as onStreamExtended
 * reports.
 */
package jp.velvaro.mdbooks.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random-access source of a book file's bytes. A file still being downloaded grows, and the
 * listener hears of it.
 */
public interface ContentStream extends Closeable {

    interface Listener {
        void onStreamExtended();
    }

    /**
     * Asks for the range to be held in memory; the returned token releases it.
     */
    Closeable fillBuffer(long offset, long length) throws IOException;

    /**
     * Takes a token that fillBuffer returned.
     */
    void clearBuffer(Closeable token);

    void setListener(Listener listener);

    long length() throws IOException;

    /**
     * Reads from the given position without moving any cursor; returns the count read, or -1 past
     * the end.
     */
    int read(ByteBuffer dst, long position) throws IOException;
}
