/*
 * Wraps one static EventBus for posting events and registering or unregistering subscribers.
 */
package jp.velvaro.mdviewer.app;

import org.greenrobot.eventbus.EventBus;

public class AppBus
{
    /**
     * A separate instance, not EventBus.getDefault(), so subscribers must register through this
     * class to receive these events.
     */
    private static final EventBus bus = new EventBus();

    private AppBus() { }

    public static EventBus getBus() { return bus; }

    public static void post(Object event) {
        bus.post(event);
    }
    public static void registerSubscriber(Object subscriber) {
        bus.register(subscriber);
    }
    public static void unregisterSubscriber(Object subscriber) {
        bus.unregister(subscriber);
    }
}
