/*
 * Keeps a single shared list of download tasks, newest first, and lets one of them download at a
 * time. Tasks report each status change to onTaskChanged. It drops finished and cancelled tasks,
 * posts the task on the EventBus, and then starts or requeues tasks so that only the frontmost
 * Active or Waiting task runs. init must be called before getInstance returns an object. enqueue
 * and resume move a task to the front, which hands it the download slot.
 */
package jp.welrovik.contentsdownloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.common.base.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import org.greenrobot.eventbus.EventBus;

public class ContentsDownloader {

    /**
     * Ordered newest first; only the first Active or Waiting task in this order downloads.
     */
    private LinkedList<ContentDownloadTask> tasks;

    private EventBus eventBus;

    private OkHttpClient client;

    private Handler handler;

    private static ContentsDownloader instance;

    private ContentsDownloader(Context context) {
        handler = new Handler();
        tasks = new LinkedList<>();
        eventBus = new EventBus();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With an unbounded queue the executor never grows past its two core threads, so OkHttp
        // runs at most two calls at once.
        builder.dispatcher(new Dispatcher(new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false))));

        this.client = builder.build();
    }

    public static ContentsDownloader getInstance() {
        return instance;
    }

    public static File getTempFile(File file) {
        // For a.pdf the temp file is a.pdf.tmp in the same directory.
        return new File(file.getPath() + ".tmp");
    }

    public static void init(Context context) {
        instance = new ContentsDownloader(context);
    }

    public void cancelAll() {
        // A cancelled task leaves the list, so the loop runs over a copy.
        for (ContentDownloadTask task : new ArrayList<>(tasks)) {
            task.cancel();
        }
        tasks.clear();
    }

    public ContentDownloadTask enqueue(@NonNull String id, File file, Uri uri) {
        // An existing task with this id keeps its original file and URI; it is only moved to the
        // front and prepared again.
        ContentDownloadTask task = find(id);
        if (task == null) {
            task = new ContentDownloadTask(this, id, file, uri);
        } else {
            tasks.remove(task);
        }
        tasks.addFirst(task);
        task.prepare();
        return task;
    }

    public EventBus getEventBus() {
        return this.eventBus;
    }

    void onTaskChanged(ContentDownloadTask task) {
        // Failed and waiting tasks stay in the list; only completed and cancelled ones leave.
        switch (task.getStatus()) {
            case Completed:
                tasks.remove(task);
                break;
            case Cancelled:
                tasks.remove(task);
                break;
        }
        this.eventBus.post(task);

        // Only the first active or waiting task runs; later active ones go back to waiting
        int active = 0;

        // If B has just been enqueued as Waiting ahead of an Active A, B takes the slot and its
        // start is posted, then A is posted a requeue.
        for (final ContentDownloadTask next : tasks) {
            switch (next.getStatus()) {
                case Active: {
                    if (active < 1) {
                        active++;
                    } else {
                        // Start and requeue are posted rather than called, so their own
                        // notifications do not change or rescan the list during this loop.
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                next.requeue();
                            }
                        });
                    }
                    break;
                }
                case Wait: {
                    if (active < 1) {
                        active++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                next.start(ContentsDownloader.this.client);
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    public void resume(ContentDownloadTask task) {
        if (task == null || task.getStatus() == DLStatus.Completed) {
            return;
        }
        // A task no longer in the list, such as a cancelled one, is added back at the front.
        tasks.remove(task);
        tasks.addFirst(task);
        task.prepare();
    }

    public void cancel(String id) {
        ContentDownloadTask task = find(id);
        if (task != null) {
            task.cancel();
        }
    }

    public ContentDownloadTask find(String id) {
        // Linear search that returns the first match; Objects.equal also matches a null id.
        for (ContentDownloadTask task : tasks) {
            if (Objects.equal(task.getId(), id)) {
                return task;
            }
        }
        return null;
    }
}
