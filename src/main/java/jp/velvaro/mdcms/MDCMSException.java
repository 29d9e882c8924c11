/*
 * Carries the server's return detail when built from a result, and "undefined" otherwise;
 * getErrorDetail exposes it.
 */
package jp.velvaro.mdcms;

import jp.velvaro.mdcms.result.MDCMSResult;

public class MDCMSException extends Exception
{
    private String errorDetail = "undefined";

    public MDCMSException(String detailMessage, MDCMSRequest request)
    {
        super(detailMessage);
        this.errorDetail = "undefined";
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public MDCMSException(MDCMSRequest request, MDCMSResult result)
    {
        super(result.retmessage);
        this.errorDetail = "undefined";
        // Copies retdetail, which execute has already replaced with "undefined" when it was null.
        this.errorDetail = result.retdetail;
    }

    public MDCMSException(Throwable throwable, MDCMSRequest request)
    {
        super(throwable);
        this.errorDetail = "undefined";
    }
}
