package jp.velvaro.mdbooks.viewer.fragment;

import androidx.annotation.Keep;

/**
 * ビューアーのイベントリスナー
 */
@Keep
public interface ViewerListener {

    /**
     * ビューアーの準備が完了した際に呼ばれる
     */
    void onReady();

    /**
     * ビューアーが発生したエラーを受け取る
     *
     * @param error 発生したエラー
     */
    void onError(Exception error);

    /**
     * ビューアーが閉じたときに呼ばれる
     */
    void onClose();

    /**
     * 目次リスト表示タップ時
     */
    void onDisplayTOC();

    /**
     * しおりリスト表示タップ時
     */
    void onDisplayBookmarkList();

    /**
     * 目次からリンクが選択された時
     */
    void onSelectedItemTOC();

    /**
     * ブックマーク一覧からアイテムが選択された時
     */
    void onSelectedItemBookmarkList();

    /**
     * シークバーをつまんで移動する操作をした時
     */
    void onTraitSeekBar();

    /**
     * ページの操作フッター表示時に呼ぶ
     */
    void onShowPageNavigation();

    /**
     * ページ縦位置変更時に呼ぶ（見開きモード時は現在最も上にあるページの高さ変更時に呼ぶ）
     *
     * @param nonVisibleRects 非表示部分座標
     */
    void onPageViewportChange(int[] nonVisibleRects);

    /**
     * ページの最後部まで到達したら呼ぶ
     */
    void onReachEnd();

    /**
     * 見開きモード変更時に呼ぶ
     * @param spreadMode 見開きモードかどうか
     */

    void onChangeSpreadMode(boolean spreadMode);
}
