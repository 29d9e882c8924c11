package jp.velvaro.mdviewer.main;

import android.content.Context;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSResult;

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
