package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.util.Log;

import androidx.annotation.StringRes;

import java.io.IOException;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSException;
import jp.welrovik.contentsdownloader.ContentDownloadException;

/**
 * An error as the user sees it: a title (getUserMessage) and a detail line (getDetail2) made from
 * its cause, a server reply with its code, a failed content download with its HTTP status or a
 * network fault.
 */
public class AppException extends Exception {

    private CharSequence userMessage;
    private CharSequence detail;
    private boolean userError;

    public AppException(Context context, Throwable cause) {
        super(cause);
        if (cause instanceof AppException) {
            userMessage = ((AppException) cause).userMessage;
            detail = ((AppException) cause).detail;
            userError = ((AppException) cause).userError;
        } else if (cause instanceof MDCMSException) {
            userMessage = context.getString(R.string.error_server);
            detail = context.getString(R.string.error_detail_code, cause.getMessage(), ((MDCMSException) cause).getErrorDetail());
        } else if (cause instanceof ContentDownloadException) {
            userMessage = context.getString(R.string.error_download);
            detail = context.getString(R.string.error_detail_code, cause.getMessage(),
                    String.valueOf(((ContentDownloadException) cause).getResponse().code()));
        } else if (cause instanceof IOException) {
            userMessage = context.getString(R.string.error_network);
            detail = context.getString(R.string.error_network_detail);
        } else {
            userMessage = context.getString(R.string.error_unknown);
            detail = cause == null ? "" : String.valueOf(cause.getMessage());
        }
    }

    /**
     * @param userError true for an error of the user's doing, which report() leaves out
     */
    public AppException(Context context, @StringRes int messageRes, boolean userError) {
        super(context.getString(messageRes));
        this.userMessage = context.getString(messageRes);
        this.detail = "";
        this.userError = userError;
    }

    public CharSequence getUserMessage() {
        return userMessage;
    }

    public CharSequence getDetail2() {
        return detail;
    }

    public void report() {
        if (!userError) {
            Log.w("AppException", userMessage + ": " + detail, getCause());
        }
    }
}
