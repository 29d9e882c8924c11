package jp.velvaro.mdviewer.data.event;

/**
 * Event posted after the library tables change, so shelves reload.
 */
public class DataChangeEvent {
}
