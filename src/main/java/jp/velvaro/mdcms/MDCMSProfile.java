/*
 * Holds the process-wide login state: account, assertion id, device code and an update flag.
 * Account, assertion id and device code are read from and written to a pluggable Storage as UTF-8
 * bytes, so setStorage must run before the first getInstance for stored values to load. Changes to
 * the account or the update flag are posted on a private EventBus that callers reach through
 * getEventBus.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class MDCMSProfile
{
    public static final String userAgent;
    static {
        // Example: SDK 30 on a model named X gives "CMS/1.0 Android30(X)"; Locale.ROOT keeps the
        // digits ASCII.
        userAgent = String.format(Locale.ROOT, "CMS/1.0 Android%d(%s)", Build.VERSION.SDK_INT, Build.MODEL);
    }

    public static interface Storage
    {
        void write(String key, byte[] value);
        byte[] read(String key);
    }

    /**
     * Null until setStorage runs; readPref then returns its default and writePref does nothing,
     * because the resulting exceptions are swallowed.
     */
    private static Storage storage = null;

    private String assertionId;
    private String account;
    private String deviceCode;
    private String deviceName;
    private boolean needUpdate;
    private boolean unsupportedDevice;

    private EventBus eventBus;

    private static MDCMSProfile instance;

    public static MDCMSProfile getInstance(Context context)
    {
        if (instance == null) {
            instance = new MDCMSProfile(context.getApplicationContext());
        }
        return instance;
    }

    private static String readPref(String key, String defaultValue)
    {
        try {
            // A missing key or a null read ends in the catch and returns the default.
            return new String(storage.read(key), "UTF-8");
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public static void setStorage(Storage storage)
    {
        MDCMSProfile.storage = storage;
    }

    private static void writePref(String key, String value)
    {
        try {
            // A null value is passed through as null bytes.
            storage.write(key, value == null ? null : value.getBytes("UTF-8"));
        }
        catch (Exception e) {
            // Ignore
        }
    }

    private MDCMSProfile(Context context)
    {
        context = context.getApplicationContext();

        // needUpdate and unsupportedDevice are not stored, so each start begins with both false.
        this.assertionId = readPref("MDCMSProfileAssertionId", null);
        this.account = readPref("MDCMSProfileAccount", null);
        this.needUpdate = false;
        this.unsupportedDevice = false;

        this.deviceCode = readPref("MDCMSProfileDeviceCode", null);
        this.deviceName = Build.MODEL;

        // The device code is made once and stored, so it stays the same across runs as long as
        // storage keeps it.
        if (this.deviceCode == null) {
            this.deviceCode = UUID.randomUUID().toString();
            writePref("MDCMSProfileDeviceCode", this.deviceCode);
        }

        this.eventBus = new EventBus();
    }

    public void clear()
    {
        // Clearing the account posts a login event only when an account was set.
        setAssertionId(null);
        setAccount(null);
    }

    public String getAccount()
    {
        return account;
    }

    public String getAccountHash()
    {
        if (TextUtils.isEmpty(account)) {
            return null;
        }

        // Example: account "a" and device code "d" hash the string "ad", and the SHA-256 digest
        // comes back as 64 lowercase hex characters.
        CharSequence data = TextUtils.concat(account, deviceCode);

        return Hashing.sha256().hashString(data, Charset.forName("UTF-8")).toString();
    }

    public String getAssertionId()
    {
        return assertionId;
    }

    public EventBus getEventBus()
    {
        return eventBus;
    }

    public String getDeviceCode()
    {
        return deviceCode;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public boolean isLoggedIn()
    {
        // An empty account string counts as logged out.
        return !Strings.isNullOrEmpty(this.account);
    }

    public boolean isNeedUpdate()
    {
        return needUpdate;
    }

    /**
     * Equal values return early, so no duplicate event is posted. The field is updated and written
     * before the event is posted.
     */
    MDCMSProfile setAccount(String account)
    {
        if (Objects.equal(account, this.account)) {
            return this;
        }

        this.account = account;
        writePref("MDCMSProfileAccount", account);

        eventBus.post(new MDCMSProfileLoginEvent(this));

        return this;
    }

    MDCMSProfile setAssertionId(String assertionId)
    {
        // Unlike setAccount, no event is posted for a change.
        if (assertionId == null ? this.assertionId == null : assertionId.equals(this.assertionId)) {
            return this;
        }

        this.assertionId = assertionId;
        writePref("MDCMSProfileAssertionId", assertionId);

        return this;
    }

    public MDCMSProfile setNeedUpdate(boolean needUpdate)
    {
        if (needUpdate == this.needUpdate) {
            return this;
        }

        this.needUpdate = needUpdate;
        // The event fires only when the flag actually changes.
        eventBus.post(new MDCMSProfileNeedUpdateEvent(needUpdate));

        return this;
    }

    @Override
    public String toString()
    {
        return "MDCMSProfile{" +
                "assertionId='" + assertionId + '\'' +
                ", account=" + account +
                ", needUpdate=" + needUpdate +
                ", unsupportedDevice=" + unsupportedDevice +
                ", deviceCode='" + deviceCode + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }
}
