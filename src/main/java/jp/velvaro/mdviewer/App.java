/*
 * Starts the process-wide parts in a fixed order. The profile's storage is installed before the
 * profile is first obtained. The client config is set before the client is used. The database is
 * opened for the stored account before any login event can switch it. This App is subscribed on
 * both buses before the version and login checks run. After that, the handlers below connect the
 * buses. Book taps download or open a book, deletes remove files, login changes swap the database
 * user, a required update opens its own screen, and a shelf pull posts a reload followed by a
 * completion event.
 */
package jp.velvaro.mdviewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.squareup.picasso.Picasso;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookDeleteEvent;
import jp.velvaro.mdviewer.library.BookSelectEvent;
import jp.velvaro.mdviewer.library.SwipeRefreshEvent;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppConfig;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppProfile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;

/**
 * Readies the process-wide parts before any screen starts: the login profile and its storage,
 * the app settings, the database of the logged-in user (the guest when none), the downloader, tickets
 * and analytics; covers load through the Picasso singleton, since callers pass it no context.
 */
public class App extends Application {
    /**
     * Set at the start of onCreate and never cleared. Before onCreate it is null.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that any code started below which calls getAppContext already gets this
        // App.
        appContext = this;

        final AppProfile appProfile = new AppProfile(this);
        // Installed before getInstance below, so every key the profile writes or reads goes
        // through AppProfile's byte storage.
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
        String server = getString(R.string.content_server);
        // Both bases hang off the same server string: a server S gives S/api and S/image. The
        // extra query is null, so no extra query is added.
        MDCMSClient.setConfig(new MDCMSStoreConfig(server + "/api", server + "/image",
                getString(R.string.content_server_app_id), getString(R.string.content_server_checksum_key), null));
        AppConfig.getInstance(this);
        // Opens the database of the account stored in the profile. From here on, onLogin only
        // switches it.
        DB.initialize(this, profile.getAccountHash());
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set by an earlier App of this process (tests create several).
        }
        ContentsDownloader.init(this);
        TicketCenter.init(this);
        Tracking.init(this);
        // Both subscriptions come before checkVersion and checkLogin, so events their replies post
        // on the profile's bus find this App listening.
        AppBus.registerSubscriber(this);
        profile.getEventBus().register(this);
        MDCMSClient.getInstance(this).checkVersion("1.2.2");
        // A login the server no longer knows is cleared by the answer.
        if (profile.isLoggedIn()) {
            MDCMSClient.getInstance(this).checkLogin();
        }

        new FirebaseAnalyticsManager(this).logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_AppLaunch);
    }

    /**
     * A book tapped on the shelf or in the purchase history opens in the viewer; one whose file
     * is not there yet is downloaded. The event's id is a shelf-book id or a user-book id, so the
     * book is found by its book id.
     */
    @Subscribe
    public void onBookSelect(BookSelectEvent event) {
        // The lookup uses only bookId, so the same handler serves taps from the shelf and from the
        // purchase history.
        UserBook userBook = DB.findUserBook(event.bookId);
        AppBook book = new AppBook(userBook);
        // NONE means the file is not there yet. It starts a download and returns, so the book is
        // never opened before it exists.
        if (book.getStatus() == AppBook.Status.NONE) {
            new AppSequence(event.activity).startDownload(book).catchErrors();
            return;
        }
        // Errors from either sequence are handled by catchErrors rather than thrown back to the
        // poster.
        new AppSequence(event.activity).openBook(userBook.getId(), event.bookId, false).catchErrors();
    }

    /**
     * A book no user holds any more loses its file, as the library's delete removes it.
     */
    @Subscribe
    public void onBookDelete(BookDeleteEvent event) {
        AppFile.deleteBook(event.bookId);
    }

    /**
     * The shelves follow the logged-in user (the guest after a logout).
     */
    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        // The same account hash that chose the database at startup. After a logout it selects the
        // guest shelves.
        DB.switchUser(event.profile.getAccountHash());
    }

    @Subscribe
    public void onNeedUpdate(MDCMSProfileNeedUpdateEvent event) {
        // A false flag is posted too and does nothing here.
        if (event.isNeedUpdate()) {
            // NEW_TASK is needed because an Application context starts the activity outside any
            // existing task.
            startActivity(new Intent(this, NeedUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * A pull on the shelf reloads what the shelves show from the database.
     */
    @Subscribe
    public void onSwipeRefresh(SwipeRefreshEvent event) {
        // The reload request is posted first, so SwipeRefreshCompleteEvent ends the refresh only
        // after the shelves were told to reload.
        AppBus.post(new DataChangeEvent());
        AppBus.post(new SwipeRefreshCompleteEvent());
    }
}
