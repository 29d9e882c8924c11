/*
 * Shows a progress dialog while a book's download runs and settles a promise when the dialog
 * closes. startDownload opens the dialog, subscribes to the downloader's event bus and applies the
 * current task at once. onTaskUpdate moves the progress bar and closes the dialog on failure or
 * completion. onDismiss unsubscribes and resolves only if the book's status is then COMPLETE,
 * otherwise it rejects.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.cominavi.R;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDownloadDialog implements DialogInterface.OnDismissListener {
    private Context context;
    private AppBook book;
    private MaterialDialog progressDialog;
    private DeferredObject<Void, Exception, Void> deferred;

    AppDownloadDialog(@NonNull Context context, @NonNull AppBook book) {
        super();
        this.context = context;
        this.book = book;
    }

    public Promise<Void, Exception, Void> startDownload() {

        if (book.getStatus() == AppBook.Status.COMPLETE) {
            // An already complete book resolves at once, with no dialog and no subscription.
            return new DeferredObject<Void, Exception, Void>().resolve(null);
        }

        deferred = new DeferredObject<>();
        progressDialog = new MaterialDialog.Builder(context).title( //
                R.string.sequence_downloading) //
                .cancelable(true) //
                .dismissListener(this)
                .progress(false, 360).show();

        try {
            ContentsDownloader.getInstance().getEventBus().register(this);
        } catch (Exception e) {
            //エラーは無視
        }

        // Applies the current state of a task that is already running, before any bus event
        // arrives.
        onTaskUpdate(book.getDownloadTask());

        return deferred;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            ContentsDownloader.getInstance().getEventBus().unregister(this);
        } catch (Exception e) {
            //エラーは無視
        }

        // After a failure the promise was already rejected with the error, so the dismiss does not
        // settle it again.
        if (!deferred.isPending()) {
            return;
        }

        // Closing the dialog, by the user or after Completed, decides the result from the book's
        // status at that moment.
        if (book.getStatus() != AppBook.Status.COMPLETE) {
            deferred.reject(null);
        } else {
            deferred.resolve(null);
        }
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        // Events for other books, or with no id, are ignored.
        if (task == null || task.getId() == null || !task.getId().equals(book.getPermitKey())) {
            return;
        }

        switch (task.getStatus()) {
            case Fail:
                // The error is rejected before the dismiss, so the caller receives the
                // AppException and not a null rejection.
                deferred.reject(new AppException(context, task.getException()));
                progressDialog.dismiss();
                break;
            case Completed:
                progressDialog.dismiss();
                break;
            default:
                break;
        }
        // For example, a progress of 0.5 sets the bar to 180 of 360.
        progressDialog.setProgress((int) (task.getProgress() * 360.0F));
    }
}
