/*
 * A download reply. These three public fields sit beside the common envelope fields inherited from
 * MDCMSResult.
 */
package jp.velvaro.mdcms.result;

/**
 * The content file's address (it carries a download token), its wrapped key in hex and its reading
 * limit ("" for none).
 */
public class MDCMSDownloadResult extends MDCMSResult
{
    public String url;
    public String crypt_key;
    public String readinglimit;
}
