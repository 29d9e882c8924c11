/*
 * Turns FloatingItem values into child views of a LinearLayout and reports clicks on them by
 * position. setItems rebuilds the container from scratch and tags each added view with its Integer
 * position among the added views. The bar registers itself as the click listener on the buttons
 * and forwards each click, with that tag, to the single OnClickListener set through setListener.
 * findViewByTag looks views up by the same tag.
 */
package jp.welrovik.floating;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * フローティングメニューの下部のメニューを扱うマネージャ
 */
public class FloatingMenuBar implements View.OnClickListener {
    /**
     * メニューのクリックイベントリスナ
     */
    public interface OnClickListener {
        /**
         * メニューのクリックイベントを受けた時に呼び出される
         * @param menuBar クリックイベントが起こったメニューバー
         * @param index クリックされたインデックス
         */
        void onClick(FloatingMenuBar menuBar, int index);
    }

    /// フローティングメニュー下部のメニュー構成項目を挿入するコンテナ
    private LinearLayout container;
    /// フローティングメニューの下部のメニュークリックイベントを受け取るリスナ
    private OnClickListener listener;

    public FloatingMenuBar(final LinearLayout container) {
        this.container = container;
    }

    /**
     * メニューのタグによってViewを取得する
     * @param tag メニューのタグ
     * @return メニューのView、実体は項目の内容によってButtonまたはImageViewとなる
     */
    public View findViewByTag(final int tag) {
        // The int is boxed to an Integer, which matches the Integer tags set in setItems; a
        // position with no added view returns null.
        return this.container.findViewWithTag(tag);
    }

    /**
     * フローティングメニューの下部項目を格納するコンテナを取得するメソッド
     * @return メニュー項目のコンテナ
     */
    public LinearLayout getContainer() {
        return this.container;
    }

    /**
     * フローティングメニューの下部に表示する項目を構成するメソッド
     * @param items フローティングメニューの項目
     */
    public void setItems(final FloatingItem... items) {
        // Old views are removed before the null check, so passing a null array leaves the bar
        // empty.
        this.container.removeAllViews();
        if(items == null) return;

        LayoutInflater inflater = LayoutInflater.from(this.container.getContext());
        for (FloatingItem item : items) {
            if(item.getTitle() != null) {
                Drawable image = null;
                if(item.getImage() != null) {
                    // Wrapping and mutating gives this button its own drawable state, so the tint
                    // does not carry over to other users of the same drawable.
                    image = DrawableCompat.wrap(item.getImage()).mutate();
                    DrawableCompat.setTintList(
                            image, this.container.getResources().getColorStateList(R.color.buttonTint)
                    );
                }
                final Button newButton = (Button) inflater.inflate(R.layout.menuButton, this.container, false);
                newButton.setText(item.getTitle());
                // The image, if any, is drawn above the text.
                newButton.setCompoundDrawablesWithIntrinsicBounds(
                        null, image, null, null
                );
                newButton.setOnClickListener(this);
                // The tag is the child count before adding, so it counts only items that produced
                // a view: for items with a title, with neither field, and with a title, the two
                // buttons get tags 0 and 1.
                newButton.setTag(this.container.getChildCount());
                this.container.addView(newButton);
            } else if(item.getImage() != null) {
                final ImageView newImageView = new ImageView(this.getContainer().getContext());
                newImageView.setImageDrawable(item.getImage());
                newImageView.setTag(this.container.getChildCount());
                this.container.addView(newImageView);
            }
        }
    }

    public void setListener(final OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        // Views registered in setItems carry the Integer tag set there, which is unboxed into the
        // position reported to the listener.
        final int index = (Integer) view.getTag();

        // With no listener set, the click is dropped.
        if(this.listener != null) {
            this.listener.onClick(this, index);
        }
    }
}
