package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.net.Uri;

import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.welrovik.contentsdownloader.ContentsDownloader;

/**
 * Steps the app runs one after another: each step waits on the queue before it and the queue
 * fails as soon as one step fails.
 */
public class AppSequence {

    private Context context;
    private Promise<Void, Exception, Void> queue = new DeferredObject<Void, Exception, Void>().resolve(null);

    public AppSequence(Context context) {
        super();
        this.context = context;
    }

    public Promise<Void, Exception, Void> getQueue() {
        return queue;
    }

    /**
     * Asks the server for the book (a sample without login, a book already on the shelf again),
     * puts a bought book on the current user's shelf with its right, then downloads its file with a
     * progress dialog.
     */
    public AppSequence startDownload(final AppBook book) {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                MDCMSClient client = MDCMSClient.getInstance(context);
                MDCMSPermit permit = book.permit;
                Promise<MDCMSDownloadResult, Exception, Void> request = book.userBook != null && !book.isSample()
                        ? client.redownload(permit.permit_id, permit.service_id)
                        : client.download(permit.permit_id, permit.service_id, permit.permit_type);
                return request.then(new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                        book.downloadResult = result;
                        if (!book.isSample()) {
                            book.userBook = DB.addBookFromPermit(book.permit);
                            DB.addRight(book.decryptKey(), result.readinglimit, book.userBook);
                        }
                        ContentsDownloader.getInstance().enqueue(book.getPermitKey(),
                                AppFile.getBookFile(book.getPermitKey()), Uri.parse(result.url));
                        return new AppDownloadDialog(context, book).startDownload();
                    }
                });
            }
        });
        return this;
    }

    /**
     * Shows a failure of the steps so far in a dialog. A download dialog closed by the user fails
     * with no error, and shows nothing.
     */
    public AppSequence catchErrors() {
        queue.fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                if (e != null) {
                    new AppDialog(context, e).setPositiveButtonText(android.R.string.ok).show();
                }
            }
        });
        return this;
    }
}
