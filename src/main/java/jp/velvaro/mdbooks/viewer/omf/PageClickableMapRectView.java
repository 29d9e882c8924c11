/*
 * An invisible view for one area that tracks a press. ACTION_DOWN sets touchState to 1 and starts
 * a 400 ms daemon timer that sets it back to 0; up or cancel also resets it.
 * PageClickableMapView's touch listener fires a click only if the state is still 1 on release.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PageClickableMapRectView extends FrameLayout{

    public PageClickableMapRect rect;

    /**
     * 0 means idle, 1 means pressed within the last 400 ms.
     */
    int touchState = 0;

    Timer timer          ;
    TouchTimerTask timerTask  ;

    public PageClickableMapRectView(Context context) {
        super(context);
    }


    public synchronized boolean startLongPress() {
        if (0 == touchState) {
            touchState = 1;
            timerTask = new TouchTimerTask();
            timer = new Timer(true);
            timer.schedule(timerTask, 400);
        }
        // Returning true on down keeps this view receiving the rest of the gesture.
        return true;
    }

    public synchronized boolean stopLongPress() {
        if (1 == touchState) {
            touchState = 0;

            if (null != timer) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        // Up and cancel are left unconsumed.
        return false;
    }


    class TouchTimerTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread and the UI thread change the state and timer under one lock.
            synchronized (PageClickableMapRectView.this) {
                // After 400 ms the press no longer counts as a tap; cancelling the timer from its
                // own thread ends that thread.
                touchState = 0;
                if (null != timer) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (MotionEvent.ACTION_DOWN == e.getAction()) {
            return startLongPress();

        } else if (MotionEvent.ACTION_UP == e.getAction() || MotionEvent.ACTION_CANCEL == e.getAction()) {
            return stopLongPress();
        }
        return super.onTouchEvent(e);
    }
}
