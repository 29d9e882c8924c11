/*
 * Draws a book's download progress with a PieProgressDrawable set as the view background, driven
 * by ContentDownloadTask events from the downloader's event bus. setBookId picks the starting
 * level from the file on disk or from the current task. While the view is attached, onTaskUpdate
 * keeps the level current and ignores tasks for other books.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Objects;

import jp.velvaro.mdviewer.main.AppFile;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;
import jp.welrovik.contentsdownloader.DLStatus;

import org.greenrobot.eventbus.Subscribe;

public class ProgressView extends View {
    private PieProgressDrawable drawable;
    private String bookId;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.drawable = new PieProgressDrawable();
        // The levels used here are -1 for no download, 361 for a finished book, and 0 to 360 for
        // progress in between.
        this.drawable.setLevel(-1);
        // Three density-independent pixels converted to pixels, e.g. 6 px at density 2.
        this.drawable.setBorderWidth(3.0f * context.getResources().getDisplayMetrics().density);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(this.drawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(this.drawable);
        }
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while the view is attached, so detached views stop receiving
        // task updates.
        ContentsDownloader.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ContentsDownloader.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        if (!Objects.equal(task.getId(), this.bookId)) return;
        updateLevel(task);
    }

    void setBookId(String bookId) {
        this.bookId = bookId;

        // A book with an absolute path or an existing file counts as finished without asking the
        // downloader.
        if (AppFile.isAbsolute(bookId) || AppFile.getBookFile(bookId).exists()) {
            this.drawable.setLevel(361);
        } else {
            ContentDownloadTask task = ContentsDownloader.getInstance().find(bookId);
            if (task == null) {
                this.drawable.setLevel(-1);
            } else {
                updateLevel(task);
            }
        }
    }

    void updateLevel(ContentDownloadTask task) {
        DLStatus status = task.getStatus();
        if (status == DLStatus.Completed) {
            this.drawable.setLevel(361);
        } else if (status == DLStatus.Cancelled) {
            this.drawable.setLevel(-1);
        } else {
            // Any status other than Completed or Cancelled ends up here. The progress fraction is
            // scaled to degrees, so 0.25 becomes 90.
            this.drawable.setLevel((int) Math.round(task.getProgress() * 360));
        }
    }
}
