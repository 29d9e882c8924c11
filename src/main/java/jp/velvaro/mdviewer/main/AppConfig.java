/*
 * A process-wide settings holder backed by the "app" SharedPreferences. The instance is created on
 * the first getInstance call and keeps the application context. The chosen storage, the last
 * sample book id and the logged-out flag are loaded once in the constructor and cached in fields;
 * setters update the field and write the preference asynchronously with apply.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.List;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.welrovik.storage.Storage;

public class AppConfig {

    private static AppConfig instance;
    private SharedPreferences preferences;
    private Storage storage;
    private Context context;
    private String lastSampleBookId;
    private boolean needShowLoggedOut;

    /**
     * Holds the application context, not the caller's, because the singleton outlives any one
     * activity.
     */
    private AppConfig(Context context) {
        super();
        this.context = context.getApplicationContext();
        preferences = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        preferences.getBoolean("AGREE_TERMS_OF_USE", false);

        needShowLoggedOut = preferences.getBoolean("NEED_SHOW_LOGGED_OUT", false);

        int storageIndex = preferences.getInt("STORAGE_INDEX", -1);

        List<Storage> storageList = Storage.listStorages(context);
        // A missing or out-of-range index falls back to index 1 when more than one storage exists,
        // else index 0; for example, with two storages and no saved index, index 1 is chosen and
        // stored.
        if (storageIndex < 0 || storageIndex >= storageList.size()) {
            storageIndex = storageList.size() > 1 ? 1 : 0;
            storage = storageList.get(storageIndex);
            preferences.edit().putInt("STORAGE_INDEX", storageIndex).apply();
        } else {
            storage = storageList.get(storageIndex);
        }

        lastSampleBookId = preferences.getString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", null);
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    public String getLastSampleBookId() {
        return lastSampleBookId;
    }

    public Date getLastPurchaseDate() {
        // The purchase date is kept per account hash; with no saved value the time is 0, the Unix
        // epoch.
        long time = preferences.getLong("LAST_PURCHASE_DATE."
                                                + MDCMSProfile.getInstance(context)
                                                        .getAccountHash(),
                                        0);
        return new Date(time);
    }

    public Storage getStorage() {
        return storage;
    }

    public boolean isNeedShowLoggedOut() {
        return needShowLoggedOut;
    }

    public void setAgreeTermsOfUse(boolean agree) {
        preferences.edit().putBoolean("AGREE_TERMS_OF_USE", agree).apply();
    }

    public void setLastSampleBookId(String lastSampleBookId) {
        this.lastSampleBookId = lastSampleBookId;
        preferences.edit().putString("LAST_DOWNLOAD_SAMPLE_BOOK_ID", lastSampleBookId).apply();
    }

    public void setLastPurchaseDate(Date time) {
        preferences.edit().putLong("LAST_PURCHASE_DATE."
                                           + MDCMSProfile.getInstance(context).getAccountHash(),
                                   time.getTime()).apply();

    }

    public void setNeedShowLoggedOut(boolean need) {
        needShowLoggedOut = need;
        preferences.edit().putBoolean("NEED_SHOW_LOGGED_OUT", need).apply();
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
        // The index is saved by its position in a fresh storage list; a storage that is not listed
        // gives -1, and the constructor then falls back to its default choice.
        preferences.edit().putInt("STORAGE_INDEX", Storage.listStorages(context).indexOf(storage))
                .apply();
    }
}
