/*
 * A reply that adds the ticket list, in ticket, to the common envelope.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class MDCMSTicketListResult extends MDCMSResult
{
    public List<MDCMSTicket> ticket;
}
