package jp.velvaro.mdviewer.app;

/**
 * Posted on the AppBus when the refresh a SwipeRefreshEvent asked for is over.
 */
public class SwipeRefreshCompleteEvent {
}
