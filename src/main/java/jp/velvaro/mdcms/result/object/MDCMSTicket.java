/*
 * One ticket as the reply lists it. Its public fields are set from outside. getPrettyLimitUse
 * gives limit_use for display, with no limit shown as an empty string rather than null.
 */
package jp.velvaro.mdcms.result.object;

/**
 * A reading-time ticket: time is the seconds left; devicecode is the device it was transferred to;
 * limit_use ("yyyy-MM-dd HH:mm:ss") is the last day it can be used, null for none.
 */
public class MDCMSTicket
{
    public enum Status { Available, PartialAvailable, Transferred }

    public enum Type { Basic }

    public String ticketid;
    public String serviceid;
    public String devicecode;
    public Status status;
    public Type type;
    public int time;
    public String limit_use;

    public String getPrettyLimitUse()
    {
        return limit_use == null ? "" : limit_use;
    }
}
