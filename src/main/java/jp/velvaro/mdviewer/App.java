package jp.velvaro.mdviewer;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.library.SwipeRefreshEvent;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppProfile;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;

/**
 * Readies the process-wide parts before any screen starts: the login profile and its storage,
 * the app settings, the database of the logged-in user (the guest when none), the downloader
 * and analytics; covers load through the Picasso singleton, since callers pass it no context.
 */
public class App extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        final AppProfile appProfile = new AppProfile(this);
        MDCMSProfile.setStorage(new MDCMSProfile.Storage() {
            @Override
            public void write(String key, byte[] value) {
                appProfile.putBytes(key, value);
            }

            @Override
            public byte[] read(String key) {
                return appProfile.getBytes(key);
            }
        });
        MDCMSProfile profile = MDCMSProfile.getInstance(this);
        AppConfig.getInstance(this);
        DB.initialize(this, profile.getAccountHash());
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set by an earlier App of this process (tests create several).
        }
        ContentsDownloader.init(this);
        Tracking.init(this);
        AppBus.registerSubscriber(this);

        new FirebaseAnalyticsManager(this).logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_AppLaunch);
    }

    /**
     * A pull on the shelf reloads what the shelves show from the database.
     */
    @Subscribe
    public void onSwipeRefresh(SwipeRefreshEvent event) {
        AppBus.post(new DataChangeEvent());
        AppBus.post(new SwipeRefreshCompleteEvent());
    }
}
