/*
 * The reply to using a ticket: its outcome as Success or Fail, plus a ticket list.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class MDCMSUseTicketResult extends MDCMSResult
{
    public enum Result { Success, Fail }

    public Result result;
    public List<MDCMSTicket> ticket;
}
