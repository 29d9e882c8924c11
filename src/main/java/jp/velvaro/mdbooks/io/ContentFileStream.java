/*
 * Reads a local file at any position through a read-only FileChannel, and watches the file so the
 * current listener is told the stream may have grown. close, length and read all lock on this
 * object. Once close has set the channel to null, length and read throw ClosedChannelException.
 */
package jp.velvaro.mdbooks.io;

import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

/*
 * ファイルをFileChannelとして読み込むContentStream
 */
class ContentFileStream extends AbstractContentStream {

    class Observer extends FileObserver {

        Observer(String path) {
            // Only MODIFY events are delivered, so each write to the file leads to one
            // notification attempt.
            super(path, FileObserver.MODIFY);
        }

        @Override
        public void onEvent(int event, @Nullable String path) {
            // This locks the observer itself, a different monitor from the one close, length and
            // read use.
            synchronized (this) {
                ContentFileStream.this.notifyStreamExtended();
            }
        }

    }

    private FileChannel channel;
    private FileObserver observer;

    public ContentFileStream(@NonNull File file) throws FileNotFoundException {
        channel = new RandomAccessFile(file, "r").getChannel();
        (observer = new Observer(file.getAbsolutePath())).startWatching();
    }

    @Override
    public void close() {
        synchronized (this) {
            // The listener is cleared first, so a later file event finds no listener to call.
            setListener(null);
            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }
            // The channel is set to null even if closing it fails, so the stream counts as closed
            // either way.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignore) {
                } finally {
                    channel = null;
                }
            }
        }
    }

    @Override
    public long length() throws IOException {
        synchronized (this) {
            if (channel == null) {
                throw new ClosedChannelException();
            }
            return channel.size();
        }
    }

    @Override
    public int read(@NonNull ByteBuffer dst, long position) throws IOException {
        synchronized (this) {
            if (channel == null) {
                throw new ClosedChannelException();
            }
            return channel.read(dst, position);
        }
    }

}
