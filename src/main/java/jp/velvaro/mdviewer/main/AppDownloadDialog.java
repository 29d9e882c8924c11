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

class AppDownloadDialog implements DialogInterface.OnDismissListener {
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
            return new DeferredObject<Void, Exception, Void>().resolve(null);
        }

        deferred = new DeferredObject<>();
        progressDialog = new MaterialDialog.Builder(context).T( //
                R.string.sequence_downloading) //
                .f(true) //
                .o(this)
                .O(false, 360).P();

        try {
            ContentsDownloader.getInstance().getEventBus().n(this);
        } catch (Exception e) {
            //エラーは無視
        }

        onTaskUpdate(book.getDownloadTask());

        return deferred;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            ContentsDownloader.getInstance().getEventBus().p(this);
        } catch (Exception e) {
            //エラーは無視
        }

        if (!deferred.l()) {
            return;
        }

        if (book.getStatus() != AppBook.Status.COMPLETE) {
            deferred.reject(null);
        } else {
            deferred.resolve(null);
        }
    }

    @Subscribe
    public void onTaskUpdate(ContentDownloadTask task) {
        if (task == null || task.getKey() == null || !task.getKey().equals(book.getPermitKey())) {
            return;
        }

        switch (task.getState()) {
            case Fail:
                deferred.reject(new AppException(context, task.getError()));
                progressDialog.dismiss();
                break;
            case Completed:
                progressDialog.dismiss();
                break;
            default:
                break;
        }
        progressDialog.x((int) (task.getProgress() * 360.0F));
    }
}
