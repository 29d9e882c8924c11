package jp.velvaro.mdviewer.data.event;

import jp.velvaro.mdviewer.data.model.User;

/**
 * Event that carries only whether the user is new to this device: a first login (not taking over
 * the guest's shelves) or the first guest.
 */
public class UserChangeEvent {
    public boolean firstTime;

    public UserChangeEvent(User user, boolean firstTime) {
        this.firstTime = firstTime;
    }
}
