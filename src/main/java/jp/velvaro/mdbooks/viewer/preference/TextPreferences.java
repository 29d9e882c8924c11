/*
 * Holds the resource id of the preference XML and the value sets for typeface, color scheme, line
 * spacing and margin as plain enums.
 */
package jp.velvaro.mdbooks.viewer.preference;

import jp.velvaro.mdbooks.viewer.R;

/**
 * 閲覧設定項目をまとめる。
 */
public class TextPreferences {
    static final int preferencesXml = R.xml.text_preferences;

    public enum Typeface {
        DEFAULT,
        SERIF,
        SANS_SERIF,
    }

    public enum ColorScheme {
        WHITE,
        SEPIA,
        BLACK,
    }

    public enum LineSpace {
        NARROW,
        DEFAULT,
        WIDE,
    }

    public enum Margin {
        NARROW,
        DEFAULT,
        WIDE,
    }
}
