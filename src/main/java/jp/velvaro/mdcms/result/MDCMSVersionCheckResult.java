/*
 * The reply to the version check. It adds only app_require to the envelope.
 */
package jp.velvaro.mdcms.result;

public class MDCMSVersionCheckResult extends MDCMSResult
{
    /** The lowest app version the server still serves. */
    public String app_require;
}
