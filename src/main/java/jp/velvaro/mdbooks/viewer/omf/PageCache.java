/*
 * Caches page images on two levels. Raw encoded bytes go in an LruCache of 20% of the maximum
 * heap. Decoded bitmaps go either in a strong LruCache of 40% (in-memory, downsampled by 4) or in
 * a map of weak references (full resolution). BitmapLoadTask, an AsyncTask, reads a page stream
 * into a shared ByteBuffer, decodes it as RGB_565, shrinks it to fit the maximum texture size and
 * stores the result. preload creates tasks for all pages ordered by distance from a start page,
 * and loadBitmap serves single requests. Results go to the request's LoadListener and, for
 * in-memory tasks, also to the CacheListener.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import jp.velvaro.mdbooks.viewer.omf.util.TextureUtil;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

/**
 * ページ画像のバイナリデータとデコード済みの {@link Bitmap} を保持するキャッシュ。
 */

class PageCache implements Serializable {

    /** バイナリデータをキャッシュする {@link LruCache} */
    private LruCache<Integer,ByteBuffer> byteCache;

    /** バイナリデータをデコードした {@link Bitmap} をキャッシュする {@link LruCache} */
    private LruCache<Integer,Bitmap>     bitmapCache;

    /**
     * inMemory の {@link BitmapLoadTask} の終了を通知する先
     */
    private CacheListener cacheListener;

    /**
     * inMemory でない {@link Bitmap} を弱参照で保持する
     */
    private ConcurrentHashMap<Integer,WeakReference<Bitmap>> weakBitmaps;

    /** {@link #preload(int, int, boolean)} で生成したタスク */
    private ArrayList<AsyncTask> tasks;

    /**
     * Supplies page counts and a fresh input stream for each page.
     */
    private OmfParser parser;

    /**
     * 読み込まれた {@link Bitmap} の最も若いインデックス
     * 最初の {@link #preload(int, int, boolean)} では、読み込み要求ページに設定される。
     */
    private int firstLoaded;

    /**
     * Highest page index whose task has finished, widened in onPostExecute the same way as
     * firstLoaded.
     */
    private int lastLoaded;

    PageCache(OmfParser parser) {
        this.parser = parser;
        // 最大メモリの 20% をバイナリキャッシュに使用
        int size = (int) (0.2 * Runtime.getRuntime().maxMemory());
        // Keyed by page index and weighed in bytes by buffer capacity.
        byteCache = new LruCache<Integer, ByteBuffer>(size) {
            @Override
            protected int sizeOf(Integer key, ByteBuffer value) {
                return value.capacity();
            }
        };
        // 40%
        size = (int) (0.4 * Runtime.getRuntime().maxMemory());
        // 強参照で保持するキャッシュ
        bitmapCache = new LruCache<Integer, Bitmap>(size) {
            // Weighed by the bitmap's byte count, so the limit is in bytes, not in entries.
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // Entries whose bitmap has been collected read as null, and the page is decoded again.
        weakBitmaps = new ConcurrentHashMap<>();
    }

    void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /** ビットマップのデコード後処理を通知するリスナ */
    interface CacheListener {
        /**
         * @see BitmapLoadTask#onPostExecute(Bitmap)
         */
        void onPageLoaded(int pageIndex, Bitmap bitmap, int outWidth, int outHeight);
    }

    /**
     * pageIndex に近い順に全ページの読み込みタスクを生成し、
     * インデックスが nPages 未満で未実行のタスクを実行する。
     */
    void preload(int pageIndex, int nPages, boolean force) {
        // The task list is rebuilt on the first call or when forced; otherwise the existing list
        // is reused and only more of its tasks are started.
        if (force || tasks == null) {
            int pageCount = parser.getTotalPageCount();
            tasks   = new ArrayList<>(pageCount);
            lastLoaded = firstLoaded = pageIndex;
            // Alternates outward from the start page: pageIndex 3 with 6 pages gives the order 3,
            // 4, 2, 5, 1, 0.
            for (int i = 0; tasks.size() < pageCount; ++i) {
                int left = pageIndex - i;
                if (left >= 0) {
                    BitmapLoadTask task = new BitmapLoadTask(this, left, true, null);
                    tasks.add(task);
                }
                int right = pageIndex + i + 1;
                if (right < pageCount) {
                    BitmapLoadTask task = new BitmapLoadTask(this, right, true, null);
                    tasks.add(task);
                }
            }
        }
        for (int i = 0; i < tasks.size(); ++i) {
            BitmapLoadTask task = (BitmapLoadTask) tasks.get(i);
            // nPages is compared with the page index, not the list position, so nPages 3 starts
            // only pages 0 to 2, nearest first; execute() uses AsyncTask's serial executor, so
            // preloads run one at a time.
            if (task.getStatus() == AsyncTask.Status.PENDING && task.pageIndex < nPages) {
                task.execute();
            }
        }
    }

    void cancelTasks() {
        if (tasks == null) return;
        for (AsyncTask task : tasks) {
            // cancel(false) does not interrupt a running task; it stops at its next isCancelled
            // check.
            task.cancel(false);
        }
    }

    /**
     * alwaysRetain picks the strong LruCache; otherwise the weak map is read, and a collected
     * bitmap gives null.
     */
    Bitmap getCachedBitmap(int pageIndex, boolean alwaysRetain) {
        Bitmap cache;
        if (alwaysRetain) {
            cache = bitmapCache.get(pageIndex);
        } else {
            WeakReference<Bitmap> ref = weakBitmaps.get(pageIndex);
            cache = ref != null ? ref.get() : null;
        }
        return cache;
    }

    int getFirstLoaded() {
        return firstLoaded;
    }

    int getLastLoaded() {
        return lastLoaded;
    }

    void loadBitmap(final int pageIndex, final boolean inMemory, final LoadListener listener) {
        // A hit is reported on the caller's thread right away, with 0 x 0 as the size.
        Bitmap cache = getCachedBitmap(pageIndex, inMemory);
        if (cache != null) {
            listener.onBitmapLoaded(cache, 0, 0);
            return;
        }
        try {
            BitmapLoadTask task = new BitmapLoadTask(this, pageIndex, inMemory, listener);
            // Runs on the thread pool, alongside the serial preloads; if the pool rejects the
            // task, the listener is never called.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
        }
    }

    void putBitmap(Bitmap bitmap, int pageIndex, boolean inMemory) {
        // A failed decode gives null, which is not stored.
        if (bitmap == null) return;
        if (inMemory) {
            bitmapCache.put(pageIndex, bitmap);
        } else {
            WeakReference<Bitmap> reference = new WeakReference<>(bitmap);
            weakBitmaps.put(pageIndex, reference);
        }
    }

    interface LoadListener {
        void onBitmapLoaded(Bitmap bitmap, int outWidth, int outHeight);
    }

    private static class BitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {

        /**
         * Evaluated once, when the class is initialised.
         */
        static final float targetSize = TextureUtil.getMaxTextureSize();

        WeakReference<PageCache> cacheRef;
        LoadListener listener;
        int     outWidth;
        int     outHeight;
        int     pageIndex;
        boolean inMemory;

        /**
         * @param inMemory true なら {@link LruCache} に、false なら弱参照で {@link Bitmap} を保持する
         */
        BitmapLoadTask(PageCache cache, int pageIndex, boolean inMemory, LoadListener loadListener) {
            this.cacheRef  = new WeakReference<>(cache);
            this.pageIndex = pageIndex;
            this.inMemory  = inMemory;
            this.listener  = loadListener;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // The task holds the cache only weakly; once the cache has been collected, the task
            // does nothing.
            PageCache cache = cacheRef.get();
            if (cache == null) return null;

            if (isCancelled()) return null;

            ByteBuffer buffer = readBuffer();
            if (buffer == null || isCancelled()) return null;

            // Checked again after reading, since another task may have decoded the page meanwhile;
            // the reported size then stays 0 x 0.
            Bitmap cached = cache.getCachedBitmap(pageIndex, inMemory);
            if (cached != null) return cached;

            Bitmap bitmap = null;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

            // Only in-memory tasks read the bounds, in pixels of the encoded image;
            // full-resolution tasks report 0 x 0.
            if (inMemory) {
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), bitmapOptions);
                outWidth  = bitmapOptions.outWidth;
                outHeight = bitmapOptions.outHeight;
                bitmapOptions.inJustDecodeBounds = false;
            }
            // A sample size of 4 quarters the width and the height; RGB_565 uses two bytes per
            // pixel.
            bitmapOptions.inSampleSize = this.inMemory ? 4 : 1;
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            boolean onceMoreTry = false;

            do {
                try {
                    bitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), bitmapOptions);
                    if (bitmap == null) break;

                    // With a target size of 2048, a 4000 x 3000 bitmap gives min(0.512, 0.683) =
                    // 0.512 and is scaled to about 2048 x 1536; bitmaps within the limit are kept
                    // as they are.
                    float widthPer  = targetSize / bitmap.getWidth();
                    float heightPer = targetSize / bitmap.getHeight();
                    float percent   = Math.min(widthPer, heightPer);

                    if (percent < 1.0f) {
                        int width  = (int) (bitmap.getWidth()  * percent);
                        int height = (int) (bitmap.getHeight() * percent);
                        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        bitmap.recycle();
                        bitmap = smallBitmap;
                    }
                    onceMoreTry = false;
                } catch (OutOfMemoryError err) {
                    // After one OutOfMemoryError the heap is collected and the decode tried again;
                    // a second error ends the loop.
                    if (onceMoreTry) break;
                    System.gc();
                    onceMoreTry = true;
                }
            } while (onceMoreTry && !isCancelled());

            cache.putBitmap(bitmap, pageIndex, inMemory);
            return bitmap;
        }

        /**
         * Reads the whole page stream into a ByteBuffer sized by available() and shared through
         * byteCache; the buffer's position counts the bytes read so far, so a later task resumes a
         * buffer that a cancelled task left partly filled.
         */
        ByteBuffer readBuffer() {

            PageCache cache = cacheRef.get();

            InputStream stream = cache.parser.getPageStream(pageIndex);
            if (stream == null) return null;

            try {
                ByteBuffer buffer = cache.byteCache.get(pageIndex);
                if (buffer == null) {
                    boolean onceMoreTry = false;
                    while (true) {
                        try {
                            buffer = ByteBuffer.allocate(stream.available());
                            onceMoreTry = false;
                        } catch (IOException e) {
                            return null;
                        } catch (OutOfMemoryError err) {
                            // 一度だけ GC してから再試行する
                            if (onceMoreTry) return null;
                            onceMoreTry = true;
                            System.gc();
                        }
                        // The new empty buffer is cached before it is filled, so other tasks for
                        // the same page find it and share it.
                        if (!onceMoreTry) {
                            cache.byteCache.put(pageIndex, buffer);
                            break;
                        }
                        // A task cancelled before the retry has no buffer to cache.
                        if (isCancelled()) return null;
                    }
                }
                if (isCancelled()) return null;

                // Locking the buffer makes tasks for the same page fill it one after another.
                synchronized (buffer) {
                    try {
                        // 読み込み済みの分を読み飛ばす
                        for (long skipped = 0; skipped < buffer.position(); ) {
                            long n = stream.skip(buffer.position() - skipped);
                            if (n <= 0) return null;
                            skipped += n;
                        }
                    } catch (IOException e) {
                        return null;
                    }

                    // 1 ループごとに ＃isCancelled を検査して中断できるようにする
                    do {
                        // A full buffer, including one cached whole by an earlier task, is
                        // returned straight away.
                        if (!buffer.hasRemaining()) {
                            return buffer;
                        }
                        int readCapacity;
                        int readResult;
                        try {
                            // Reads at most 8 KiB at a time, so cancellation is checked between
                            // chunks.
                            readCapacity = Math.min(8 * 1024, buffer.remaining());
                            int position = buffer.position();
                            readResult = stream.read(buffer.array(), position, readCapacity);
                            // The end of the stream before the buffer is full counts as failure.
                            if (readResult < 0) {
                                return null;
                            }
                            buffer.position(position + readResult);
                        } catch (IOException e) {
                            return null;
                        }
                    } while (!isCancelled());
                    // A cancelled read returns null, and the buffer keeps its position for the
                    // next task.
                    return null;
                }
            } finally {
                try {
                    // The stream is closed on every return path.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            PageCache cache = cacheRef.get();
            if (cache == null) return;

            // The loaded range widens even when the decode failed and the bitmap is null.
            cache.firstLoaded = Math.min(pageIndex, cache.firstLoaded);
            cache.lastLoaded  = Math.max(pageIndex, cache.lastLoaded);

            // onPostExecute runs on the main thread; only in-memory tasks notify the cache
            // listener.
            if (inMemory && cache.cacheListener != null) cache.cacheListener.onPageLoaded(pageIndex, bitmap, outWidth, outHeight);
            if (listener != null) listener.onBitmapLoaded(bitmap, outWidth, outHeight);
            // Cancelled tasks get onCancelled instead of this, so they stay in the list.
            if (cache.tasks != null) cache.tasks.remove(this);
        }
    }
}
