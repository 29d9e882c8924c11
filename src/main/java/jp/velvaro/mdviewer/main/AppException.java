/*
 * Converts any failure into two texts for the user, plus a flag that decides whether the failure
 * is logged. The cause constructor picks the texts by the cause's type. When the cause is itself
 * an AppException, it copies that exception's texts, so re-wrapping keeps the first translation.
 * The string-resource constructor builds an error the app raises itself. report writes the texts
 * and the cause to the log.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.util.Log;

import androidx.annotation.StringRes;

import java.io.IOException;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSException;
import jp.welrovik.contentsdownloader.ContentDownloadException;

/**
 * An error as the user sees it: a message (dialog title) and a detail line (dialog text), made from
 * a server, network or download error, or from a string of the app's own.
 */
public class AppException extends Exception {

    private static final String TAG = "AppException";

    private final CharSequence userMessage;
    private final CharSequence detail;
    // Errors of the user's own doing (an used ticket...) are not reported.
    private final boolean userError;

    public AppException(Context context, Throwable cause) {
        super(cause);
        // An error passed through several layers keeps the texts and the userError flag it was
        // first given.
        if (cause instanceof AppException) {
            userMessage = ((AppException) cause).userMessage;
            detail = ((AppException) cause).detail;
            userError = ((AppException) cause).userError;
            return;
        }
        userError = false;
        if (cause instanceof MDCMSException) {
            // The server's own message is shown when there is one; a null or empty message falls
            // back to the generic server text.
            userMessage = cause.getMessage() == null || cause.getMessage().isEmpty()
                    ? context.getString(R.string.error_server) : cause.getMessage();
            detail = context.getString(R.string.error_detail_code, ((MDCMSException) cause).getErrorDetail());
        } else if (cause instanceof IOException) {
            userMessage = context.getString(R.string.error_network);
            detail = context.getString(R.string.error_network_detail);
        } else if (cause instanceof ContentDownloadException) {
            userMessage = context.getString(R.string.error_download);
            // The detail reads the status code from the failed response, so a 404 puts "HTTP 404"
            // into the error_detail_code text.
            detail = context.getString(R.string.error_detail_code, "HTTP " + ((ContentDownloadException) cause).getResponse().code());
        } else {
            userMessage = context.getString(R.string.error_unknown);
            // An unknown cause is shown as its toString, and a null cause gives an empty detail.
            detail = cause == null ? "" : cause.toString();
        }
    }

    public AppException(Context context, @StringRes int message, boolean userError) {
        super(context.getString(message));
        this.userMessage = context.getString(message);
        this.detail = "";
        this.userError = userError;
    }

    public CharSequence getUserMessage() {
        return userMessage;
    }

    public CharSequence getDetail() {
        return detail;
    }

    public void report() {
        if (!userError) {
            // getCause is null for errors from the string-resource constructor, so only their
            // texts are logged.
            Log.w(TAG, userMessage + " " + detail, getCause());
        }
    }
}
