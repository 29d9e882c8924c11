/*
 * Creates an image view, adds it to the given container at construction time, and lets the caller
 * set its picture from a drawable resource later.
 */
package jp.welrovik.floating;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * フローティングメニューの上部を扱うクラス
 */
public class FloatingHeader {
    /// ヘッダの画像
    private final ImageView imageView;

    public FloatingHeader(final ViewGroup container) {
        this.imageView = new ImageView(container.getContext());
        container.addView(this.imageView);
    }

    /**
     * ヘッダに表示する画像を設定する
     * @param resId 画像のリソースID
     */
    public void setImage(final int resId) {
        this.imageView.setImageResource(resId);
    }
}
