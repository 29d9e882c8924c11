/*
 * Handler that queues messages arriving while paused and sends them again, in arrival order, on
 * resume. Subclasses do their work in processMessage, which is never called while paused.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds back messages while paused and delivers them on resume, so fragment transactions are not
 * committed while the fragment is paused.
 */
public abstract class PauseHandler extends Handler {
    private final List<Message> buffer = new ArrayList<>();
    private boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        while (!buffer.isEmpty()) {
            // Sent again rather than processed at once, so each message goes back through the
            // queue and is held back again if pause is called before it arrives.
            sendMessage(buffer.remove(0));
        }
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            Message copy = new Message();
            // A copy is kept because the Looper recycles the original message once handleMessage
            // returns.
            copy.copyFrom(msg);
            buffer.add(copy);
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message message);
}
