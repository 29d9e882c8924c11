/*
 * A chained builder around MaterialDialog that returns the user's choice as a jdeferred promise.
 * showForResult records which button was pressed and resolves when the dialog is dismissed. show
 * turns that result into success only for the positive button. When it is built from a Throwable,
 * the AppException supplies the title and detail and is reported each time the dialog is shown.
 */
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

    /**
     * The last button action; it stays CANCEL when the dialog is dismissed without a button.
     */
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
            builder.title(exception.getUserMessage());
            builder.content(exception.getDetail());
        }
        // Dialogs cannot be cancelled by default; setCancelable has to enable it.
        builder.cancelable(false);
    }

    public AppDialog setCancelable(boolean cancel) {
        builder.cancelable(cancel);
        return this;
    }

    public AppDialog setMessageRes(@StringRes int messageRes) {
        builder.content(messageRes);
        return this;
    }

    public AppDialog setFormattedMessage(@StringRes int titleRes, Object... args) {
        builder.content(titleRes, args);
        return this;
    }

    public AppDialog setNegativeButtonText(@StringRes int titleRes) {
        builder.negativeText(titleRes)
                .negativeColor(builder.getContext().getResources().getColor(R.color.app_text_secondary));
        return this;
    }

    public AppDialog setPositiveButtonText(@StringRes int titleRes) {
        builder.positiveText(titleRes);
        return this;
    }

    public Promise<Void, Exception, Void> show() {
        return showForResult().then(new DonePipe<AppDialog.Result, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(AppDialog.Result result) {
                // A positive choice resolves; every other outcome, including cancel, rejects with
                // a null exception.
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
        // Reset before each show, so a dismiss with no button press reports CANCEL.
        state = State.CANCEL;
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Button callbacks only record the state; the promise is settled in the dismiss
                // listener.
                state = State.POSITIVE;
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                state = State.NEUTRAL;
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                state = State.NEGATIVE;
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Guards against settling the promise a second time if dismiss fires again.
                if (!deferred.isPending()) {
                    return;
                }
                deferred.resolve(new Result() {
                    @Override
                    public int getIndex() {
                        // The selected index is read from the dialog when getIndex is called, not
                        // when the dialog is dismissed.
                        return ((MaterialDialog) dialog).getSelectedIndex();
                    }

                    @Override
                    public State getState() {
                        return state;
                    }
                });
            }
        }).show();
        return deferred;
    }

    public AppDialog setSingleChoiceItems(String[] items, int checkedItem,
                                          MaterialDialog.ListCallbackSingleChoice listener) {

        // The listener receives the single-choice selection; the chosen index is also available
        // later through Result.getIndex.
        builder.items(items).itemsCallbackSingleChoice(checkedItem, listener);
        return this;
    }

    public AppDialog setTitleRes(@StringRes int titleRes) {
        builder.title(titleRes);
        return this;
    }

    public enum State {PENDING, CANCEL, POSITIVE, NEGATIVE, NEUTRAL}

    public interface Adapter<T> {

    }

    /**
     * What showForResult delivers: the button state and the selected list index.
     */
    public interface Result {

        State getState();

        int getIndex();
    }
}
