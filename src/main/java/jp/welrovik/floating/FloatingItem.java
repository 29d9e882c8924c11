/*
 * Holds an immutable pair of a menu title and an image for one entry of the floating menu's lower
 * bar, created through the nested builder because the constructor is package-private. The builder
 * collects optional values, and build copies its current references into a new item, so one
 * builder can produce several items. Equality and hashing compare both fields, and two nulls count
 * as equal.
 */
package jp.welrovik.floating;

import android.graphics.drawable.Drawable;

/**
 * フローティングメニュー下部のメニューボタンの項目を表すクラス
 * タイトルや画像が設定される
 */
public final class FloatingItem {
    /// メニューのタイトル
    private final String title;
    /// メニューの画像
    private final Drawable image;

    /**
     * Either argument may be null; FloatingMenuBar uses which of the two are set to decide whether
     * the item becomes a button, an image or nothing.
     */
    FloatingItem(final String title, final Drawable image) {
        this.title = title;
        this.image = image;
    }

    public static FloatingItem.FloatingItemBuilder newBuilder() {
        return new FloatingItem.FloatingItemBuilder();
    }

    public Drawable getImage() {
        return this.image;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FloatingItem)) return false;
        final FloatingItem other = (FloatingItem)o;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        final Object this$image = this.getImage();
        final Object other$image = other.getImage();
        if (this$image == null ? other$image != null : !this$image.equals(other$image)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $title = this.getTitle();
        // A null field contributes 43, so an item with no title and no image hashes to
        // (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        final Object $image = this.getImage();
        result = result * PRIME + ($image == null ? 43 : $image.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FloatingItem(title=" + this.getTitle() + ", image=" + this.getImage() + ")";
    }

    public static class FloatingItemBuilder {
        /** メニューのタイトル */
        private String title;
        /** メニューの画像 */
        private Drawable image;

        FloatingItemBuilder() {
        }

        /**
         * メニューのタイトル
         */
        public FloatingItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }


        /**
         * メニューの画像
         */
        public FloatingItemBuilder setImage(Drawable image) {
            this.image = image;
            return this;
        }

        /**
         * Unset fields stay null, and the builder keeps its values afterwards, so later setter
         * calls do not change items already built.
         */
        public FloatingItem build() {
            return new FloatingItem(this.title, this.image);
        }

        @Override
        public String toString() {
            return "FloatingItem.FloatingItemBuilder(title=" + this.title + ", image=" + this.image + ")";
        }
    }
}
