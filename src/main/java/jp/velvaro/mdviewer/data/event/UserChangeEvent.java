package jp.velvaro.mdviewer.data.event;

import jp.velvaro.mdviewer.data.model.User;

/**
 * Event that carries only whether the user is now logged in.
 */
public class UserChangeEvent {
    public boolean loggedIn;

    public UserChangeEvent(User user, boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
