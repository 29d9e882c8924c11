package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.viewer.ViewerActivity;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Steps the screens run one after another on a queue; a failed step skips the rest.
 */
public class AppSequence {

    private final Context context;
    private Promise<Void, Exception, Void> queue = new DeferredObject<Void, Exception, Void>().resolve(null);

    public AppSequence(Context context) {
        super();
        this.context = context;
    }

    public Promise<Void, Exception, Void> getQueue() {
        return queue;
    }

    private AppSequence then(final ServerStep step) {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return step.call().then(new DoneFilter<MDCMSResult, Void>() {
                    @Override
                    public Void filterDone(MDCMSResult result) {
                        return null;
                    }
                });
            }
        });
        return this;
    }

    private interface ServerStep {
        Promise<MDCMSResult, Exception, Void> call();
    }

    /**
     * Logs in with the assertion id the web login handed back; the profile keeps the account.
     */
    public AppSequence login(final String assertionId) {
        return then(new ServerStep() {
            @Override
            public Promise<MDCMSResult, Exception, Void> call() {
                return MDCMSClient.getInstance(context).login(assertionId);
            }
        });
    }

    /**
     * Logs out; the stored login is cleared whatever the server answers.
     */
    public AppSequence logout() {
        return then(new ServerStep() {
            @Override
            public Promise<MDCMSResult, Exception, Void> call() {
                return MDCMSClient.getInstance(context).logout();
            }
        });
    }

    /**
     * Opens the user book, at path, in the viewer. A reading limit on the book's right is checked
     * with the server first, and an expired one fails the step. isNext opens the book at its
     * start instead of its last page.
     */
    public AppSequence openBook(final long userBookId, final String path, final boolean isNext) {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                final AppBook book = new AppBook(UserBook.findById(userBookId));
                String readingLimit = book.getRightValue();
                if (Strings.isNullOrEmpty(readingLimit)) {
                    startViewer(book, isNext);
                    return new DeferredObject<Void, Exception, Void>().resolve(null);
                }
                return MDCMSClient.getInstance(context).checkLimit(readingLimit)
                        .then(new DoneFilter<MDCMSCheckLimitResult, Void>() {
                            @Override
                            public Void filterDone(MDCMSCheckLimitResult result) {
                                startViewer(book, isNext);
                                return null;
                            }
                        });
            }
        });
        return this;
    }

    private void startViewer(AppBook book, boolean isNext) {
        Intent intent = ViewerActivity.createIntent(context, book);
        intent.putExtra("isNext", isNext);
        context.startActivity(intent);
    }

    /**
     * Shows a failure of the steps so far in a dialog; the queue fails on once it is closed.
     */
    public AppSequence catchErrors() {
        queue = queue.then(null, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(final Exception e) {
                final DeferredObject<Void, Exception, Void> failed = new DeferredObject<>();
                new AppDialog(context, e).setPositiveButtonText(R.string.ok).showForResult().always(new AlwaysCallback<AppDialog.Result, Void>() {
                    @Override
                    public void onAlways(Promise.State state, AppDialog.Result result, Void rejected) {
                        failed.reject(e);
                    }
                });
                return failed;
            }
        });
        return this;
    }
}
