/*
 * Plain constants with no fields; the name and ordinal are all each one carries.
 */
package jp.welrovik.contentsdownloader;

/**
 * State of a ContentDownloadTask.
 */
public enum DLStatus {
    None,
    Wait,
    Active,
    Fail,
    Completed,
    Cancelled
}
