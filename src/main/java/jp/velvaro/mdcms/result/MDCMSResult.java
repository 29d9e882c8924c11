/*
 * Base of every reply class. Each subclass only adds public fields, so every reply also carries
 * these six envelope fields. Its retcode and login take only the enum constants declared here.
 */
package jp.velvaro.mdcms.result;

/**
 * The envelope of every reply: the server's protocol version, whether the call went through
 * (retcode, with retdetail as the error code and retmessage for the user), the logged-in account,
 * and the login state after the call.
 */
public class MDCMSResult
{
    public enum RetCode { Normal, Error }

    public enum Login { Login, Logout }

    public String version;
    public RetCode retcode;
    public String retdetail;
    public String retmessage;
    public String account;
    public Login login;
}
