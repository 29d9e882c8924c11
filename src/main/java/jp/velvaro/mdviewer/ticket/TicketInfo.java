/*
 * Serializable snapshot of the ticket being read, which TicketCenter stores encrypted. time and
 * reported are package-private so TicketCenter can update them directly.
 */
package jp.velvaro.mdviewer.ticket;

import java.io.Serializable;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class TicketInfo implements Serializable {
    private String ticketId;
    private String serviceId;
    int time;
    boolean reported;

    public TicketInfo(MDCMSTicket ticket) {
        this.ticketId = ticket.ticketid;
        this.serviceId = ticket.serviceid;
        this.time = ticket.time;
        // Starts as reported, because time still equals the server's value.
        this.reported = true;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getTime() {
        return time;
    }

    public boolean isReported() {
        return reported;
    }
}
