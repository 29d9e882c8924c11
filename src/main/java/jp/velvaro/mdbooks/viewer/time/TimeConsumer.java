/*
 * Counts down a remaining budget by one unit per second on an Android Handler and announces
 * changes through a single static EventBus. start schedules a ConsumeRunnable 1000 ms later, and
 * each run decrements remaining. The run then either stops the consumer, when the budget is used
 * up or 60 ticks have passed since the last start, or posts and reschedules itself. start and stop
 * each post the consumer to the bus, as does every tick that continues.
 */
package jp.velvaro.mdbooks.viewer.time;

import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

public class TimeConsumer {
    private static final String tag = TimeConsumer.class.getSimpleName();

    /**
     * One static bus shared by all instances; bus.post receives the consumer itself on each start,
     * stop and tick.
     */
    private static EventBus bus = new EventBus();

    public static EventBus getBus() {
        return bus;
    }

    private Handler handler;
    private int remaining;
    private ConsumeRunnable consumeRunnable;

    public int getRemaining() {
        return remaining;
    }

    public boolean isConsuming() {
        return consumeRunnable != null && consumeRunnable.running;
    }

    /**
     * The tick count is reset before the running check, so calling start while already running
     * restarts the 60-tick window without posting anything.
     */
    public void start() {
        consumeRunnable.elapsed = 0;
        if (consumeRunnable != null && consumeRunnable.running) {
            return;
        }
        // A zero or negative budget leaves the consumer stopped and posts nothing.
        if (remaining <= 0) {
            return;
        }
        consumeRunnable.running = true;
        // Removing pending callbacks first leaves exactly one scheduled tick, one second out.
        handler.removeCallbacks(consumeRunnable);
        handler.postDelayed(consumeRunnable, 1000);
        bus.post(this);
    }

    public void stop() {
        if (consumeRunnable == null || !consumeRunnable.running) {
            return;
        }
        consumeRunnable.running = false;
        handler.removeCallbacks(consumeRunnable);
        bus.post(this);
    }

    private class ConsumeRunnable implements Runnable {
        TimeConsumer owner;
        private boolean running;
        private int elapsed;

        @Override
        public void run() {
            if (!running) {
                return;
            }
            owner.remaining--;
            elapsed++;
            if (owner.remaining <= 0) {
                // 残り時間を使い切ったら停止する
                owner.remaining = 0;
                owner.stop();
            } else if (elapsed >= 60) {
                // 開始から 60 回消費したら停止する
                owner.stop();
            } else {
                bus.post(owner);
                owner.handler.postDelayed(this, 1000);
            }
        }
    }
}
