/*
 * Checked exception for content the viewer cannot handle; its Detail names the reason.
 */
package jp.velvaro.mdbooks.viewer.exception;

import androidx.annotation.Keep;

@Keep
public class NotSupportedContentException extends Exception {

    public enum Detail {
        UNKNOWN_MIMETYPE,
        UNSUPPORTED_REFLOW,
        UNSUPPORTED_CONTENT,
    }

    private Detail detail;

    public NotSupportedContentException(Detail detail) {
        this.detail = detail;
    }

    public Detail getDetail() {
        return detail;
    }

    @Override
    public String getLocalizedMessage() {
        // Uses the enum constant's name as the message, or the literal text null when no detail
        // was given.
        return detail != null ? detail.toString() : "null";
    }
}
