/*
 * Names a fixed set of app actions and logs them to Firebase Analytics. A caller builds one
 * manager from a Context, then calls logEvent or logEventWithParam with an enum constant. Each
 * call looks up the constant's event name and sends nothing when the lookup gives null. Otherwise
 * it logs a Bundle whose ITEM_ID and CONTENT_TYPE both hold that name. The two calls differ only
 * in ITEM_NAME, which is either empty or the caller's string.
 */
package jp.velvaro.mdviewer.app;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsManager {

    /**
     * Each constant needs a matching entry in getEventName, or both logging methods drop it
     * silently through their null check. Lookups are keyed by the constant itself, so reordering
     * constants or changing their numbers doesn't change the logged names.
     */
    public enum FBAEventLogTypes {
        // 本棚開封
        FBAELT_BookshelfOpened(100),
        // 本棚メニュー
        FBAELT_MenuButtonPress(200),
        // 本棚各メニュー
        FBAELT_TapsOnEachMenu(300),
        // 本棚新規作成
        FBAELT_NewBookshelfCreated(400),
        // 本棚秘密の本棚新規作成
        FBAELT_NewSecretBookshelfCreated(500),
        // 本棚ごとのインプレッション
        FBAELT_ImpressionsByBookshelf(600),
        // 本棚マニュアルソート
        FBAELT_ManualSorts(700),
        // 本棚GRID表示・LIST表示の切り替え
        FBAELT_GridListDisplaySwitching(800),
        // 本棚 表紙を残して削除
        FBAELT_DeleteEventDeleteLeavingTheCover(900),
        // 本棚 表紙ごと削除
        FBAELT_DeleteEventDeleteTheEntireCover(1000),
        // 本棚ソート基準
        FBAELT_ShelfSortBy(1100),
        // 本棚サマリ基準
        FBAELT_TitleSummaryBy(1200),
        // 本棚ダウンロード開始
        FBAELT_DownloadStartEvent(1300),
        // アプリの起動
        FBAELT_AppLaunch(1500),
        // 起動時間
        FBAELT_AppLaunchTime(1600),
        // 本棚引き下げ
        FBAELT_PullingTheBookshelfDown(1700),
        // ビューワー起動
        FBAELT_ViewerLaunch(1800),
        // 読書ページ読了
        FBAELT_PagesRead(1900),
        // 読書時のメニュー表示回数
        FBAELT_MenuImpressionsWhileReading(2000),
        // 読書しおり
        FBAELT_BookmarkRegistrationEvent(2100),
        // 読書しおり
        FBAELT_BookmarkDeletionEvent(2200),
        // 読書しおり
        FBAELT_DisplayTheBookmarkList(2300),
        // 読書しおり
        FBAELT_SelectedOnTheBookmarkList(2400),
        // 読書 目次一覧表示
        FBAELT_DisplayingTheTableOfContentsList(2500),
        // 読書 目次一覧で選択
        FBAELT_SelectedOnTheTableOfContentsList(2600),
        // 読書 単ページ・見開きモード
        FBAELT_SinglePageModeSpreadMode(2700),
        // シークバーの使用
        FBAELT_SeekBarsUsed(2800),
        // ユーザー属性　wifiの使用
        FBAELT_UserStatisticsIsWifiOrNot(2900),
        // ユーザー属性　各本棚の蔵書数
        FBAELT_UserStatisticsNumberOfBooksByBookshelf(3000),
        // ユーザー属性　SDカードの使用
        FBAELT_UserStatisticsAreYouUsingAnSdCard(3100),
        // ユーザー属性ネット接続
        FBAELT_UserStatisticsOnlineOrOffline(3200),
        // ユーザー属性
        FBAELT_UserStatisticsTabletOrSmartphone(3300),
        // ログイン
        FBAELT_LoginAccess(3400),
        // ログイン
        FBAELT_LoginWithdrawals(3500),
        // ログイン、ログアウト
        FBAELT_LoginType(3600),
        // ログイン画面　実行ボタン
        FBAELT_LoginExection(3700),
        // ヘルプページ表示
        FBAELT_HelpPageDisplay(3800),
        // 利用規約　ページ表示
        FBAELT_TermsOfUsePageDisplay(3900),
        // プライバシーポリシー　ページ表示
        FBAELT_PrivacyPolicyPageDisplay(4000),
        // ログアウト　ボタン押下
        FBAELT_LogoutButtonPress(4100);

        FBAEventLogTypes(int value) {
        }
    }
    /**
     * Set once in the constructor and used by both logging methods; it is package-private, so
     * other classes in this package can reach it too.
     */
    FirebaseAnalytics analytics;

    public FirebaseAnalyticsManager(Context context) {
        // FirebaseAnalytics.getInstance returns the app's shared instance, so several managers all
        // log to the same place.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Builds a fresh HashMap of all 40 constants on every call and returns the entry for
     * eventType. A null argument gives null, since HashMap accepts a null key. Being static, it
     * works without a Context; for example, FBAELT_AppLaunch gives "AppLaunch".
     */
    public static String getEventName(FBAEventLogTypes eventType) {
        Map<FBAEventLogTypes, String> map = new HashMap<FBAEventLogTypes, String>();
        // Each name is the constant's name without the FBAELT_ prefix. Names must keep to
        // Firebase's 40-character limit for event names; the longest here,
        // "UserStatisticsNumberOfBooksByBookshelf", has 38.
        map.put(FBAEventLogTypes.FBAELT_BookshelfOpened, "BookshelfOpened");
        map.put(FBAEventLogTypes.FBAELT_MenuButtonPress, "MenuButtonPress");
        map.put(FBAEventLogTypes.FBAELT_TapsOnEachMenu, "TapsOnEachMenu");
        map.put(FBAEventLogTypes.FBAELT_NewBookshelfCreated, "NewBookshelfCreated");
        map.put(FBAEventLogTypes.FBAELT_NewSecretBookshelfCreated, "NewSecretBookshelfCreated");
        map.put(FBAEventLogTypes.FBAELT_ImpressionsByBookshelf, "ImpressionsByBookshelf");
        map.put(FBAEventLogTypes.FBAELT_ManualSorts, "ManualSorts");
        map.put(FBAEventLogTypes.FBAELT_GridListDisplaySwitching, "GridListDisplaySwitching");
        map.put(FBAEventLogTypes.FBAELT_DeleteEventDeleteLeavingTheCover, "DeleteEventDeleteLeavingTheCover");
        map.put(FBAEventLogTypes.FBAELT_DeleteEventDeleteTheEntireCover, "DeleteEventDeleteTheEntireCover");
        map.put(FBAEventLogTypes.FBAELT_ShelfSortBy, "ShelfSortBy");
        map.put(FBAEventLogTypes.FBAELT_TitleSummaryBy, "TitleSummaryBy");
        map.put(FBAEventLogTypes.FBAELT_DownloadStartEvent, "DownloadStartEvent");
        map.put(FBAEventLogTypes.FBAELT_AppLaunch, "AppLaunch");
        map.put(FBAEventLogTypes.FBAELT_AppLaunchTime, "AppLaunchTime");
        map.put(FBAEventLogTypes.FBAELT_PullingTheBookshelfDown, "PullingTheBookshelfDown");
        map.put(FBAEventLogTypes.FBAELT_ViewerLaunch, "ViewerLaunch");
        map.put(FBAEventLogTypes.FBAELT_PagesRead, "PagesRead");
        map.put(FBAEventLogTypes.FBAELT_MenuImpressionsWhileReading, "MenuImpressionsWhileReading");
        map.put(FBAEventLogTypes.FBAELT_BookmarkRegistrationEvent, "BookmarkRegistrationEvent");
        map.put(FBAEventLogTypes.FBAELT_BookmarkDeletionEvent, "BookmarkDeletionEvent");
        map.put(FBAEventLogTypes.FBAELT_DisplayTheBookmarkList, "DisplayTheBookmarkList");
        map.put(FBAEventLogTypes.FBAELT_SelectedOnTheBookmarkList, "SelectedOnTheBookmarkList");
        map.put(FBAEventLogTypes.FBAELT_DisplayingTheTableOfContentsList, "DisplayingTheTableOfContentsList");
        map.put(FBAEventLogTypes.FBAELT_SelectedOnTheTableOfContentsList, "SelectedOnTheTableOfContentsList");
        map.put(FBAEventLogTypes.FBAELT_SinglePageModeSpreadMode, "SinglePageModeSpreadMode");
        map.put(FBAEventLogTypes.FBAELT_SeekBarsUsed, "SeekBarsUsed");
        map.put(FBAEventLogTypes.FBAELT_UserStatisticsIsWifiOrNot, "UserStatisticsIsWifiOrNot");
        map.put(FBAEventLogTypes.FBAELT_UserStatisticsNumberOfBooksByBookshelf, "UserStatisticsNumberOfBooksByBookshelf");
        map.put(FBAEventLogTypes.FBAELT_UserStatisticsAreYouUsingAnSdCard, "UserStatisticsAreYouUsingAnSdCard");
        map.put(FBAEventLogTypes.FBAELT_UserStatisticsOnlineOrOffline, "UserStatisticsOnlineOrOffline");
        map.put(FBAEventLogTypes.FBAELT_UserStatisticsTabletOrSmartphone, "UserStatisticsTabletOrSmartphone");
        map.put(FBAEventLogTypes.FBAELT_LoginAccess, "LoginAccess");
        map.put(FBAEventLogTypes.FBAELT_LoginWithdrawals, "LoginWithdrawals");
        map.put(FBAEventLogTypes.FBAELT_LoginType, "LoginType");
        map.put(FBAEventLogTypes.FBAELT_LoginExection, "LoginExection");
        map.put(FBAEventLogTypes.FBAELT_HelpPageDisplay, "HelpPageDisplay");
        map.put(FBAEventLogTypes.FBAELT_TermsOfUsePageDisplay, "TermsOfUsePageDisplay");
        map.put(FBAEventLogTypes.FBAELT_PrivacyPolicyPageDisplay, "PrivacyPolicyPageDisplay");
        map.put(FBAEventLogTypes.FBAELT_LogoutButtonPress, "LogoutButtonPress");

        return map.get(eventType);
    }

    public void logEvent(FBAEventLogTypes eventType) {
        String eventName = getEventName(eventType);
        // With every constant in the map, this return is reached only when eventType is null.
        if (eventName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // ITEM_ID and CONTENT_TYPE both repeat the event name, so each logged event carries its
        // type in its parameters as well as in its name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);
        // ITEM_NAME is sent as an empty string rather than left out, so events from both methods
        // carry the same three parameters.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "");
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Works like logEvent except that param becomes ITEM_NAME. For example,
     * logEventWithParam(FBAELT_ShelfSortBy, x) logs the event "ShelfSortBy" with ITEM_NAME x.
     */
    public void logEventWithParam(FBAEventLogTypes eventType, String param) {
        String eventName = getEventName(eventType);
        if (eventName == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, param);
        analytics.logEvent(eventName, bundle);
    }
}
