/*
 * Base for content streams that holds one listener, which subclasses reach through
 * notifyStreamExtended; buffering is a no-op here, since fillBuffer returns null and clearBuffer
 * ignores its token.
 */
package jp.velvaro.mdbooks.io;

import java.io.Closeable;

/*
 * ContentStreamの共通実装
 */
abstract class AbstractContentStream implements ContentStream {

    private Listener listener;

    protected void notifyStreamExtended() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onStreamExtended();
        }
    }

    @Override
    public Closeable fillBuffer(long offset, long length) {
        return null;
    }

    @Override
    public void clearBuffer(Closeable token) {
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
