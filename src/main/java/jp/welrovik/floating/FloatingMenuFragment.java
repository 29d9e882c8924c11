/*
 * Hosts the floating menu layout: a screen overlay, plus a header area and a footer bar that
 * callers fill through getHeader and getFooter. The header and footer wrappers are created in
 * onCreateView, so they are null until the view exists and are replaced each time the view is
 * recreated. The shown flag is reset with every new view, and instance state is saved and restored
 * through Icepick.
 */
package jp.welrovik.floating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import icepick.Icepick;

/**
 * フローティングメニューを表示するフラグメント
 */
public class FloatingMenuFragment extends Fragment {
    /**
     * メニュー表示時のためのフック（このクラスからは呼び出されない）
     */
    protected void onMenuShown() {

    }
    /**
     * メニュー非表示時のためのフック（このクラスからは呼び出されない）
     */
    protected void onMenuHidden() {

    }
    /// フローティングメニュー上部のクラス
    private FloatingHeader header;
    /// フローティングメニュー下部のクラス
    private FloatingMenuBar footer;
    /// 画面を覆うオーバーレイ
    private View screen;
    /// メニュー表示判定
    private boolean menuShown;

    /**
     * フローティングメニューの下部項目を構成するためのクラス
     * @return フローティングメニュー下部項目を構成するメニューバークラス
     */
    public FloatingMenuBar getFooter() {
        // Null until onCreateView has run.
        return footer;
    }

    /**
     * フローティングメニューの上部項目を構成するためのクラス
     * @return フローティングメニュー上部項目を構成するヘッダクラス
     */
    public FloatingHeader getHeader() {
        return header;
    }

    /**
     * メニューが現在表示されているかを判定するメソッド
     * @return メニューの表示状態
     */
    public boolean isMenuShown() {
        return menuShown;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Icepick reads back what onSaveInstanceState stored; savedInstanceState is null on a
        // first creation.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view starts hidden, whatever the flag held before.
        this.menuShown = false;

        final View root = inflater.inflate(R.layout.floatingMenu, container, false);

        // スクリーンオーバレイ
        this.screen = root.findViewById(R.id.screenOverlay);
        // The overlay starts fully transparent.
        this.screen.setAlpha(0.0f);
        // Returning false leaves the touch unconsumed by this listener, so the overlay's own
        // handling and the views below it can still react.
        this.screen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // タッチイベントは消費しない
                return false;
            }
        });


        // ヘッダクラス初期化
        this.header = new FloatingHeader((ViewGroup) root.findViewById(R.id.headerContainer));
        this.footer = new FloatingMenuBar((LinearLayout) root.findViewById(R.id.footerContainer));

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    /**
     * フローティングメニューの表示状態を切り替えるメソッド
     * @param show trueの場合フローティングメニューを表示状態にする
     */
    public void setMenuShown(final boolean show) {
        // Only the flag changes here; nothing on screen is shown, hidden or animated.
        if(show == this.menuShown) return;

        this.menuShown = show;
    }
}
