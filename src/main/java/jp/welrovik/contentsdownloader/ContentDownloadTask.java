/*
 * Downloads one URI into a target file through a sibling ".tmp" file, which lets an interrupted
 * download resume with an HTTP Range request. prepare moves the task to Wait, or straight to
 * Completed if the file exists. The downloader then calls start, which sets Active and runs the
 * call on OkHttp threads. Results are posted back to the task's handler as updateProgress,
 * complete or fail, and complete renames the temp file onto the target. Every status change goes
 * through setStatus to the owning downloader. Each result carries its Call, so results from a
 * replaced call are dropped.
 */
package jp.welrovik.contentsdownloader;

import android.net.Uri;
import android.os.Handler;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class ContentDownloadTask {


    private DLStatus status = DLStatus.None;

    private String id;

    private Uri uri;

    /**
     * Fraction from 0 to 1 of the expected bytes, moved in steps of 1/360 during a download.
     */
    private float progress;

    private Exception exception;

    private File file;

    /**
     * Keeps partial data between attempts; its length sets the Range offset of the next start.
     */
    private File tempFile;

    /**
     * Bound to the thread that created the task; network callbacks are posted here so the state
     * only changes on that thread.
     */
    private Handler handler;

    private ContentsDownloader downloader;

    private Call call;

    ContentDownloadTask(ContentsDownloader downloader, String id, File file, Uri uri) {
        this.downloader = downloader;
        this.id = id;
        this.file = file;
        this.uri = uri;
        tempFile = ContentsDownloader.getTempFile(file);
        this.handler = new Handler();
    }

    private void setStatus(DLStatus status) {
        this.status = status;
        // Every change, progress updates included, makes the downloader reschedule its tasks and
        // post an event.
        this.downloader.onTaskChanged(this);
    }

    /**
     * Stops the running call but keeps the temp file, so the next start resumes with a Range
     * request. The cancelled call's late results find Wait and are ignored.
     */
    void requeue() {
        if (this.status == DLStatus.Active) {
            this.call.cancel();
        }
        setStatus(DLStatus.Wait);
    }

    public Exception getException() {
        return exception;
    }

    public String getId() {
        return id;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ContentDownloadTask) {
            return file.equals((((ContentDownloadTask) obj).file));
        }
        return super.equals(obj);
    }

    public DLStatus getStatus() {
        return status;
    }

    void complete(Call call) {
        // A result of a call that a later start replaced is dropped.
        if (call != this.call) {
            return;
        }
        switch (status) {
            case Cancelled: {
                // Deletes the temp file again in case the cancelled call wrote to it after cancel
                // removed it.
                tempFile.delete();
                return;
            }
            case Active: {
                // Removes any older file so the rename can put the download in its place.
                file.delete();
                file.getParentFile().mkdirs();
                if (!tempFile.renameTo(file)) {
                    this.exception = new IOException("ファイルの移動に失敗しました");
                    setStatus(DLStatus.Fail);
                    return;
                }
                progress = 1.0f;
                setStatus(DLStatus.Completed);
                break;
            }
        }
    }

    void fail(Call call, Exception exception) {
        // Results that arrive after cancel or requeue, or from a call that a later start replaced,
        // are dropped.
        if (status != DLStatus.Active || call != this.call) {
            return;
        }
        exception.printStackTrace();
        this.exception = exception;
        setStatus(DLStatus.Fail);
    }

    void updateProgress(Call call, float progress) {
        if (status != DLStatus.Active || call != this.call) {
            return;
        }
        this.progress = progress;
        // Setting Active again only triggers the change notification that carries the new
        // progress.
        setStatus(DLStatus.Active);
    }

    void start(OkHttpClient client) {
        // Only a waiting task starts; a leftover call from an earlier attempt is cancelled first.
        if (status != DLStatus.Wait) {
            return;
        }
        if (this.call != null) {
            this.call.cancel();
        }

        Request.Builder builder = new Request.Builder();
        builder.url(uri.toString());

        // Resume from what is already in the temp file
        long already = tempFile.length();
        if (already > 0) {
            // With 1000 bytes already held, this asks for bytes=1000- .
            builder.header("Range", String.format("bytes=%d-", already));
        }
        this.call = client.newCall(builder.build());
        Handler mainHandler = this.handler;
        FirebasePerfOkHttpClient.enqueue(this.call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(call, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                FileOutputStream os = null;
                try {
                    if (!response.isSuccessful()) {
                        final Exception exception = new ContentDownloadException(response);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fail(call, exception);
                            }
                        });
                        return;
                    }
                    // 206 Partial Content: append to the existing temp file
                    boolean append = response.code() == 206;
                    long contentLength = response.body().contentLength();
                    InputStream is = response.body().byteStream();
                    // The body length covers only the remaining bytes. With 1000 held and 4000
                    // sent, the total is 5000.
                    // Without a length (-1) it stays unknown, and the progress stays 0 until complete.
                    contentLength += append && contentLength >= 0 ? tempFile.length() : 0;
                    // If the server answers a Range request with 200, append is false, so the temp
                    // file is rewritten from the start and counting begins at 0.
                    long read = append ? tempFile.length() : 0;
                    os = new FileOutputStream(tempFile, append);
                    byte buf[] = new byte[4096];

                    float previousProgress = 0;
                    // Cancelling the call ends the loop; complete is still posted and then acts
                    // according to the status.
                    while (!call.isCanceled()) {
                        int len = is.read(buf);
                        if (len == -1) {
                            break;
                        }
                        os.write(buf, 0, len);
                        read += len;
                        // Progress is quantized to 1/360 steps so updates are only posted when it changes
                        float progress = contentLength < 0 ? 0 : ((int) ((float) read / contentLength * 360)) / 360.0f;

                        // With 2500 of 5000 bytes read, 2500 / 5000 × 360 = 180, so progress is
                        // 0.5. It changes again only when another 1/360 step is reached.
                        if (progress != previousProgress) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress(call, progress);
                                }
                            });
                        }
                        previousProgress = progress;
                    }
                    is.close();
                    os.close();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete(call);
                        }
                    });

                } catch (Exception e) {
                    Util.closeQuietly(os);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(call, e);
                        }
                    });
                } finally {
                    // Closing the response also closes its body on a failed status or an error.
                    response.close();
                }
            }
        });
        // Callbacks are posted to the handler, so when start runs on that handler's thread the
        // status is already Active before any of them runs.
        setStatus(DLStatus.Active);
    }

    void prepare() {
        // Active and Completed tasks are left as they are; any other status is reset.
        if (status == DLStatus.Active || status == DLStatus.Completed) {
            return;
        }
        this.progress = 0;
        // A target file that already exists counts as finished without a download.
        if (file.exists()) {
            setStatus(DLStatus.Completed);
            return;
        }

        try {
            file.getParentFile().mkdirs();
            tempFile.getParentFile().mkdirs();

            // An empty temp file means the first start sends no Range header.
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }

            setStatus(DLStatus.Wait);
        } catch (IOException e) {
            this.exception = e;
            setStatus(DLStatus.Fail);
        }
    }

    public void cancel() {
        if (status == DLStatus.Active) {
            this.call.cancel();
        }
        tempFile.delete();
        setStatus(DLStatus.Cancelled);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContentDownloadTask{");
        sb.append("status=").append(status);
        sb.append(", id=").append(id);
        sb.append(", progress=").append(progress);
        sb.append(", exception=").append(exception);
        sb.append('}');
        return sb.toString();
    }
}
