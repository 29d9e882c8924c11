/*
 * Carries whether an update is required. App's onNeedUpdate opens NeedUpdateActivity only when the
 * flag is true.
 */
package jp.velvaro.mdcms.event;

/**
 * Posted on the profile's bus when the server requires a newer app (or protocol) version.
 */
public class MDCMSProfileNeedUpdateEvent
{
    private final boolean needUpdate;

    public MDCMSProfileNeedUpdateEvent(boolean needUpdate)
    {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedUpdate()
    {
        return needUpdate;
    }
}
