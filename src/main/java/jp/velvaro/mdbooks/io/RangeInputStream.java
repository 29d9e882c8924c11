/*
 * Exposes a window of length bytes, starting at offset in a ContentStream, as an InputStream. Each
 * request reads from the source at an absolute position, so no file pointer is shared with other
 * readers. The only moving state is position, counted from the window start. read and skip advance
 * it, and mark and reset save and restore it. available reports what is left of the window.
 * Closing passes on to the caller's closeable and rewinds the window to its start.
 */
package jp.velvaro.mdbooks.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class RangeInputStream extends InputStream {
    private long length;
    /**
     * -1 means no mark is set; reset checks for it.
     */
    private long markPosition = -1L;
    private long offset;
    private long position;
    private Closeable closeable;
    private ContentStream source;

    public RangeInputStream(ContentStream source, long offset, long length,
            Closeable closeable) {
        this.source = source;
        this.closeable = closeable;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Reaches 0 exactly when position equals length, which both read methods treat as end of
     * stream.
     */
    @Override
    public int available() throws IOException {
        // returns an estimate on how many bytes we can read without blocking.
        return (int) (length - position);
    }

    @Override
    public void close() throws IOException {
        if (closeable != null)
            closeable.close();
        position = 0;
        markPosition = -1;
    }

    @Override
    public void mark(int readlimit) {
        markPosition = position;
    }

    @Override
    public int read() throws IOException {
        if (available() == 0) // end of sequence
            return -1;
        byte[] b = new byte[1];
        // -1 when the source ends short of the range
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Fails when there was no prior mark or when close has cleared it.
        if (markPosition < 0)
            throw new IOException();
        position = markPosition;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Never moves past the window end; skip(100) with 30 bytes left moves to the end and
        // returns 30.
        long count = Math.min(byteCount, available());
        position += count;
        return count;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        if (offset < 0 || byteCount < 0 || offset + byteCount > buffer.length)
            throw new IndexOutOfBoundsException();
        int available = available();
        if (available == 0)
            return -1;
        if (byteCount == 0)
            return 0;

        // Clamped so a read never goes past the window end; asking for 4096 bytes with 100 left
        // reads at most 100.
        byteCount = Math.min(byteCount, available);

        ByteBuffer bytes = ByteBuffer.wrap(buffer, offset, byteCount);
        // The absolute source position is the window start plus position. The source may fill
        // fewer bytes than asked, and position grows only by what it filled.
        int bytesRead = source.read(bytes, this.offset + position);
        // -1: the source ends short of the range, as a truncated file does
        if (bytesRead > 0)
            position += bytesRead;

        return bytesRead;
    }

    @Override
    public boolean markSupported() {
        return true;
    }
}
