package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.velvaro.cominavi.R;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDialog {

    private State state = State.PENDING;
    private MaterialDialog.Builder builder;
    private AppException exception;

    public AppDialog(Context context, Throwable e) {
        super();
        exception = new AppException(context, e);
        initBuilder(context);
    }

    public AppDialog(Context context) {
        super();
        initBuilder(context);
    }

    private void initBuilder(Context context) {
        builder = new MaterialDialog.Builder(context);
        if (exception != null) {
            builder.U(exception.getUserMessage());
            builder.k(exception.getDetail2());
        }
        builder.f(false);
    }

    public AppDialog setCancelable(boolean cancel) {
        builder.f(cancel);
        return this;
    }

    public AppDialog setTitleRes(@StringRes int titleRes) {
        builder.h(titleRes);
        return this;
    }

    public AppDialog setFormattedMessage(@StringRes int titleRes, Object... args) {
        builder.j(titleRes, args);
        return this;
    }

    public AppDialog setNegativeButtonText(@StringRes int titleRes) {
        builder.C(titleRes)
                .A(builder.p().getResources().getColor(R.color.app_text_secondary));
        return this;
    }

    public AppDialog setPositiveButtonText(@StringRes int titleRes) {
        builder.M(titleRes);
        return this;
    }

    public Promise<Void, Exception, Void> show() {
        return showForResult().c(new DonePipe<AppDialog.Result, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(AppDialog.Result result) {
                return result.getState() == State.POSITIVE ? //
                        new DeferredObject<Void, Exception, Void>().resolve(null)
                        : new DeferredObject<Void, Exception, Void>().reject(null);
            }
        });
    }

    public Promise<Result, Void, Void> showForResult() {

        if (exception != null) {
            exception.report();
        }

        final DeferredObject<Result, Void, Void> deferred = new DeferredObject<>();
        state = State.CANCEL;
        builder.L(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                state = State.POSITIVE;
            }
        }).K(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                state = State.NEUTRAL;
            }
        }).J(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                state = State.NEGATIVE;
            }
        }).o(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!deferred.l()) {
                    return;
                }
                deferred.resolve(new Result() {
                    @Override
                    public int getIndex() {
                        return ((MaterialDialog) dialog).m();
                    }

                    @Override
                    public State getState() {
                        return state;
                    }
                });
            }
        }).P();
        return deferred;
    }

    public AppDialog setSingleChoiceItems(String[] items, int checkedItem,
                                          MaterialDialog.ListCallbackSingleChoice listener) {

        builder.w(items).z(checkedItem, listener);
        return this;
    }

    public AppDialog setMessageRes(@StringRes int titleRes) {
        builder.T(titleRes);
        return this;
    }

    public enum State {PENDING, CANCEL, POSITIVE, NEGATIVE, NEUTRAL}

    public interface Adapter<T> {

    }

    public interface Result {

        State getState();

        int getIndex();
    }
}
