/*
 * Holds the book viewer's display settings: bookmark button mode for fixed and reflow pages,
 * button positions, highlight mode and the useLastPage flag. Builder writes into its own working
 * instance, and build() hands out a copy made by the copy constructor, so later setter calls on
 * the same Builder leave configs already built unchanged. The class is Serializable so a built
 * config can travel in a Bundle, as ViewerDialogFragment does.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Bookファイルのビューアーに渡す設定クラス
 */
@Keep
public class ViewerConfig implements Serializable {

    @Keep
    public static class Builder {

        /**
         * The working instance starts from the field defaults (ENABLE, ENABLE, ENABLE, RIGHT,
         * LEFT, true), so any option never set keeps its default. None of the setters checks for
         * null, so a null argument is stored as is.
         */
        private ViewerConfig config = new ViewerConfig();

        public ViewerConfig build() {
            // Returns a snapshot rather than the working instance. One Builder can therefore
            // produce several configs, each reflecting only the setter calls made before its
            // build().
            return new ViewerConfig(config);
        }

        /**
         * Writes both the fixed and reflow modes, so call order matters when this is mixed with
         * the specific setters. For example, setBookmarkButtonMode(HIDE) then
         * setBookmarkButtonModeFixed(ENABLE) gives fixed=ENABLE and reflow=HIDE, while the reverse
         * order gives HIDE for both.
         */
        public Builder setBookmarkButtonMode(BookmarkButtonMode bookmarkButtonMode) {
            config.bookmarkButtonModeFixed = bookmarkButtonMode;
            config.bookmarkButtonModeReflow = bookmarkButtonMode;
            return this;
        }

        public Builder setBookmarkButtonModeFixed(BookmarkButtonMode bookmarkButtonMode) {
            config.bookmarkButtonModeFixed = bookmarkButtonMode;
            return this;
        }

        public Builder setBookmarkButtonModeReflow(BookmarkButtonMode bookmarkButtonMode) {
            config.bookmarkButtonModeReflow = bookmarkButtonMode;
            return this;
        }

        public Builder setBookmarkButtonPosition(BookmarkButtonPosition bookmarkButtonPosition) {
            config.bookmarkButtonPosition = bookmarkButtonPosition;
            return this;
        }

        public Builder setCloseButtonPosition(CloseButtonPosition closeButtonPosition) {
            config.closeButtonPosition = closeButtonPosition;
            return this;
        }

        public Builder setHighlightMode(HighlightMode highlightMode) {
            config.highlightMode = highlightMode;
            return this;
        }

        public Builder setUseLastPage(boolean useLastPage) {
            config.useLastPage = useLastPage;
            return this;
        }
    }

    /**
     * ブックマークボタンモード
     */
    @Keep
    public enum BookmarkButtonMode {
        /**
         * 非表示
         */
        HIDE,
        /**
         * 押下不可
         */
        DISABLE,
        /**
         * 押下可能
         */
        ENABLE
    }

    /**
     * ハイライトモード
     */
    @Keep
    public enum HighlightMode {
        /**
         * ハイライト無効
         */
        DISABLE,
        /**
         * ハイライト有効
         */
        ENABLE
    }

    /**
     * 閉じるボタンの配置
     */
    @Keep
    public enum CloseButtonPosition {
        /**
         * 左
         */
        LEFT,
        /**
         * 右
         */
        RIGHT
    }

    /**
     * ブックマークボタンの配置
     */
    @Keep
    public enum BookmarkButtonPosition {
        /**
         * 左
         */
        LEFT,
        /**
         * 右
         */
        RIGHT
    }

    /**
     * The fields are package-private so Builder can assign them directly. Their initial values are
     * the defaults for any option left unset.
     */
    BookmarkButtonMode bookmarkButtonModeFixed = BookmarkButtonMode.ENABLE;
    BookmarkButtonMode bookmarkButtonModeReflow = BookmarkButtonMode.ENABLE;
    HighlightMode highlightMode = HighlightMode.ENABLE;
    CloseButtonPosition closeButtonPosition = CloseButtonPosition.RIGHT;
    BookmarkButtonPosition bookmarkButtonPosition = BookmarkButtonPosition.LEFT;
    boolean useLastPage = true;

    /**
     * Package-private, so code outside this package obtains instances through Builder.
     */
    ViewerConfig() {
    }

    /**
     * Copies each of the six fields one by one. A newly added field must also be copied here, or
     * build() would silently reset it to its default.
     */
    ViewerConfig(ViewerConfig other) {
        bookmarkButtonModeFixed = other.bookmarkButtonModeFixed;
        bookmarkButtonModeReflow = other.bookmarkButtonModeReflow;
        highlightMode = other.highlightMode;
        useLastPage = other.useLastPage;
        closeButtonPosition = other.closeButtonPosition;
        bookmarkButtonPosition = other.bookmarkButtonPosition;
    }

    /**
     * ブックマークボタンモードを取得する
     *
     * @return ブックマークボタンモード
     */
    public BookmarkButtonMode getBookmarkButtonModeFixed() {
        return bookmarkButtonModeFixed;
    }

    public BookmarkButtonMode getBookmarkButtonModeReflow() {
        return bookmarkButtonModeReflow;
    }

    public BookmarkButtonPosition getBookmarkButtonPosition() {
        return bookmarkButtonPosition;
    }

    public CloseButtonPosition getCloseButtonPosition() {
        return closeButtonPosition;
    }

    /**
     * ハイライトモードを取得する
     *
     * @return ハイライトモード
     */
    public HighlightMode getHighlightMode() {
        return highlightMode;
    }

    public boolean isUseLastPage() {
        return useLastPage;
    }

}
