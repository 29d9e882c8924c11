package jp.velvaro.mdviewer;

public final class BuildConfig {
    /** Appended to the login query when set; null adds nothing. */
    public static final String buildVariant = null;
    /** Analytics tracking id; empty turns tracking off. */
    public static final String trackingId = "";
}
