/*
 * Carries the profile whose account changed. App's onLogin reads its account hash to switch the
 * database user.
 */
package jp.velvaro.mdcms.event;

import jp.velvaro.mdcms.MDCMSProfile;

/**
 * Posted on the profile's bus when the stored account changes (log in, log out, or a cleared login).
 */
public class MDCMSProfileLoginEvent
{
    public final MDCMSProfile profile;

    public MDCMSProfileLoginEvent(MDCMSProfile profile)
    {
        this.profile = profile;
    }
}
