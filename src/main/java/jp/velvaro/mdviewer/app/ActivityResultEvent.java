/*
 * Event the dialog fragments post on the application bus when no target fragment is set.
 */
package jp.velvaro.mdviewer.app;

import android.content.Intent;

public class ActivityResultEvent {
    public ActivityResultEvent(int requestCode, int resultCode) {
        this(requestCode, resultCode, null);
    }
    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
    }
}
