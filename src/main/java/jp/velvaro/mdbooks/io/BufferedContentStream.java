/*
 * Wraps another ContentStream and keeps ranges the caller asks to preload in memory, keyed by a
 * Token that is also the handle returned to the caller. read serves a request from a held range
 * that covers it entirely and otherwise falls through to the wrapped stream. Closing a Token or
 * calling clearBuffer drops its range, and the weak-keyed map also drops a range once its Token is
 * no longer referenced. Every map access locks on the map.
 */
package jp.velvaro.mdbooks.io;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/*
 * バッファリングされるContentStreamのラッパー
 */
@Keep
public class BufferedContentStream implements ContentStream {

    private class Token implements Closeable {

        long offset;
        long length;

        Token(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }

        @Override
        public void close() {
            clearBuffer(this);
        }

    }

    private ContentStream stream;
    private final Map<Token, ByteBuffer> buffers = new WeakHashMap<>();

    @Keep
    public BufferedContentStream(ContentStream stream) {
        this.stream = stream;
    }

    @Override
    public Closeable fillBuffer(long offset, long length) throws IOException {
        // 一度にバッファリングできるデータ量はbyte[]のlimit
        final ByteBuffer buffer = ByteBuffer.allocate((int) length);
        // 一部しか読み込めなかった場合はnull
        if (stream.read(buffer, offset) < length) {
            // A short read returns null and keeps nothing, so no token exists for a range that
            // runs past the end.
            return null;
        }
        Token token = new Token(offset, length);
        synchronized (buffers) {
            buffers.put(token, buffer);
        }
        return token;
    }

    @Override
    public void clearBuffer(Closeable token) {
        synchronized (buffers) {
            buffers.remove((Token) token);
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
        synchronized (buffers) {
            buffers.clear();
        }
    }

    @Override
    public long length() throws IOException {
        return stream.length();
    }

    @Override
    public int read(@NonNull ByteBuffer dst, long position) throws IOException {
        synchronized (buffers) {
            for (Token token : buffers.keySet()) {
                // Only a range that holds the whole request counts: a range at offset 100 of
                // length 50 serves position 120 with 30 bytes remaining, since 150 ≤ 150, but not
                // with 31.
                if (token.offset <= position && (position + dst.remaining()) <= (token.offset + token.length)) {
                    final ByteBuffer buffer = buffers.get(token);
                    if (buffer == null) {
                        continue;
                    }
                    ((Buffer) buffer).position((int) (position - token.offset));
                    final int n = dst.remaining();
                    buffer.get(dst.array(), dst.position(), n);
                    ((Buffer) dst).position(dst.limit());
                    return n;
                }
            }
        }
        return stream.read(dst, position);
    }

    @Override
    public void setListener(Listener listener) {
        stream.setListener(listener);
    }

}
