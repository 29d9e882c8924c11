/*
 * Gives positioned reads over a plain InputStream by resetting to the mark set at construction and
 * skipping forward on every call, so the stream has to support mark and reset. length and read
 * lock on this object and throw ClosedChannelException once close has cleared the stream.
 */
package jp.velvaro.mdbooks.io;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/*
 * InputStreamをFileChannelっぽくシークしながら読み込むContentStream
 */
class ContentInputStream extends AbstractContentStream {

    private InputStream stream;

    public ContentInputStream(@NonNull InputStream stream) {
        this.stream = stream;
        stream.mark(0); // ここではブロック単位ではなく、単にInputStreamのリセット用
    }

    @Override
    public void close() {
        synchronized (this) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                } finally {
                    stream = null;
                }
            }
        }
    }

    @Override
    public long length() throws IOException {
        synchronized (this) {
            if (stream == null) {
                throw new ClosedChannelException();
            }
            stream.reset();
            // The length is what available reports from the marked start.
            return stream.available();
        }
    }

    @Override
    public int read(@NonNull ByteBuffer dst, long position) throws IOException {
        synchronized (this) {
            if (stream == null) {
                throw new ClosedChannelException();
            }
            stream.reset();
            // 単に読み飛ばす
            stream.skip(position);
            // Reads straight into dst's backing array, so dst must be array-backed. One call may
            // return fewer bytes than dst has room for.
            final int n = stream.read(dst.array(), dst.position(), dst.remaining());
            // -1: nothing read at or past the end
            if (n > 0) {
                ((Buffer) dst).position(dst.position() + n);
            }
            return n;
        }
    }

}
