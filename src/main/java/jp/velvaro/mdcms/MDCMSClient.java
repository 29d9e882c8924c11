/*
 * Builds and sends requests to the MDCMS API and turns their replies into promises. Each public
 * call fills an MDCMSRequest with an action code and parameters, many of them signed with a
 * timestamp and a checksum keyed by the static config. It then adds the config's app id and extra
 * query and hands the request to execute. execute sends it through OkHttp with MDCMSCallback and
 * pipes the parsed result through shared checks. A newer server version or a non-normal return
 * code rejects, and the outcome updates the shared MDCMSProfile's account, assertion id, update
 * flag or login state.
 */
package jp.velvaro.mdcms;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.github.zafarkhaja.semver.Version;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.util.Map;

import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSOldKeyResult;
import jp.velvaro.mdcms.result.MDCMSPermitResult;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.MDCMSVersionCheckResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.value.MDCMSValueImageType;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredObject;
import org.jdeferred.impl.DeferredObject;

public class MDCMSClient
{
    /**
     * Placeholder used until setConfig runs; downloadList checks against it by identity.
     */
    private static final MDCMSStoreConfig emptyConfig = new MDCMSStoreConfig("", "", "", "", null);
    private static MDCMSStoreConfig config = emptyConfig;

    private final Context context;
    private final OkHttpClient httpClient;
    /**
     * Protocol version this client speaks; a reply claiming a newer one forces an update.
     */
    private final Version version;

    private static MDCMSClient instance;

    private MDCMSClient(Context context)
    {
        this.context = context.getApplicationContext();
        this.httpClient = new OkHttpClient.Builder().build();
        this.version = parseVersion("1.1.0");
    }

    private <T extends MDCMSResult> void applyConfigParams(final MDCMSRequest<T> request)
    {
        // null means no extra parameters; an empty string still goes through parsing.
        if (config.getExtraQuery() == null) {
            return;
        }

        // The leading "?" makes the stored string parse as a query, so "a=1&b=2" becomes the
        // params a=1 and b=2; for a repeated name only its first value is used.
        Uri query = Uri.parse("?" + config.getExtraQuery());
        for (String name : query.getQueryParameterNames()) {
            request.putParam(name, query.getQueryParameter(name));
        }
    }

    public static Version parseVersion(String version)
    {
        try {
            return Version.valueOf(version);
        }
        catch (RuntimeException e) {
            // Any parse failure yields 0.0.0, so an unreadable version never compares newer than a
            // real one.
            return Version.forIntegers(0, 0, 0);
        }
    }

    public static MDCMSClient getInstance(Context context)
    {
        if (instance == null) {
            // Created once; later calls ignore the context they pass.
            instance = new MDCMSClient(context.getApplicationContext());
        }

        return instance;
    }

    public static String buildImageUrl(String serviceCode, String imageId, MDCMSValueImageType imageType)
    {
        // Image URLs start from the image base, not the API base.
        Uri.Builder uri = Uri.parse(config.getImageBaseUrl()).buildUpon();
        String url = uri
            .appendQueryParameter("type", Integer.toString(imageType.ordinal()))
            .appendQueryParameter("serviceid", serviceCode)
            .appendQueryParameter("id", imageId)
            .appendQueryParameter("size", "240")
            .build().toString();
        if (config.getExtraQuery() != null) {
            // Appending with "&" gives a valid query because the builder has already added
            // parameters.
            url += "&" + config.getExtraQuery();
        }
        return url;
    }

    private <T extends MDCMSResult> Promise<T, Exception, Void> execute(final MDCMSRequest<T> request)
    {
        // MDCMSCallback settles this deferred; callers get the piped promise returned below, not
        // this one.
        AndroidDeferredObject<T, Exception, Void> deferred = new AndroidDeferredObject<>(new DeferredObject<T, Exception, Void>());

        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        Uri.Builder url = Uri.parse(config.getApiBaseUrl()).buildUpon();
        // The action code becomes the last path segment of the API base.
        url.appendPath(request.getActionCode().toString());

        Request.Builder httpRequest = new Request.Builder()
            .header("User-Agent", profile.getUserAgent())
            .header("Connection", "close");

        if (request.getMethod().equals("GET"))
        {
            // GET carries the params in the query string, while POST sends them form-encoded in
            // the body with a bare URL.
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                url.appendQueryParameter(e.getKey(), e.getValue());
            }

            httpRequest.url(url.build().toString());
            httpRequest.get();
        }
        else if (request.getMethod().equals("POST"))
        {
            httpRequest.url(url.build().toString());

            FormBody.Builder body = new FormBody.Builder();
            for (Map.Entry<String, String> e : request.getParams().entrySet()) {
                body.add(e.getKey(), e.getValue());
            }

            httpRequest.post(body.build());
        }

        // The builder and client are handed to the callback so it can follow 307 and 308
        // redirects.
        FirebasePerfOkHttpClient.enqueue(httpClient.newCall(httpRequest.build()), new MDCMSCallback<>(httpRequest, httpClient, request, deferred));

        return deferred.then(new DonePipe<T, T, Exception, Void>()
        {
            @Override
            public Promise<T, Exception, Void> pipeDone(T result)
            {
                DeferredObject<T, Exception, Void> deferred = new DeferredObject<>();

                // Example: against 1.1.0, a reply saying 1.2.0 sets the update flag and rejects
                // even if the call otherwise succeeded; 1.0.5 or an unparseable value passes.
                Version responseVersion = parseVersion(result.version);
                if (responseVersion.compareTo(version) > 0)
                {
                    profile.setNeedUpdate(true);
                    return deferred.reject(new MDCMSException("アプリをアップデートしてください", request));
                }

                if (result.retcode != MDCMSResult.RetCode.Normal)
                {
                    // Replacing null keeps the switch from throwing on a null string and gives the
                    // exception a value.
                    if (result.retdetail == null) {
                        result.retdetail = "undefined";
                    }

                    switch (result.retdetail)
                    {
                    case "1006":
                    case "3004":
                    case "8001":
                        // These detail codes drop the stored account and assertion id before the
                        // rejection.
                        profile.clear();
                        break;
                    }

                    return deferred.reject(new MDCMSException(request, result));
                }

                // The account comes from the reply, so any call whose result names an account
                // updates the profile and may post a login event.
                String account = result.account;
                if (account != null) {
                    profile.setAccount(account);
                }

                // The assertion id is taken from what was sent, not from the reply, and is stored
                // only after the server accepted the call.
                String assertionId = request.getParams().get("assertionid");
                if (assertionId != null) {
                    profile.setAssertionId(assertionId);
                }

                // A reply marking the user as logged out clears the local login even though the
                // call resolves.
                if (result.login == MDCMSResult.Login.Logout) {
                    profile.clear();
                }

                return deferred.resolve(result);
            }
        });
    }

    public static void setConfig(MDCMSStoreConfig config)
    {
        // Replaces the config shared by every instance; calls made before this use the empty
        // placeholder values.
        MDCMSClient.config = config;
    }

    public Promise<MDCMSCheckLimitResult, Exception, Void> checkLimit(String readingLimit)
    {
        final MDCMSRequest<MDCMSCheckLimitResult> request = new MDCMSRequest<>("check_limit", MDCMSCheckLimitResult.class);
        request.putParam("readinglimit", readingLimit);
        request.putParam("app_id", config.getAppId());
        // Extra config params are added after the checksum step, here and in every other call.
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> checkLogin()
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("check_login", MDCMSResult.class);
        request.addSignedParam("assertionid", profile.getAssertionId());
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> checkTickets(String[] ticketIds, String serviceCode)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSTicketListResult> request = new MDCMSRequest<>("tt_check", MDCMSTicketListResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("ticketid", TextUtils.join(",", ticketIds));
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSDownloadResult, Exception, Void> download(String permitId, String serviceCode, MDCMSPermit.Type permitType)
    {
        // Sample downloads leave out the assertion id and the device fields.
        final boolean isSample = permitType == MDCMSPermit.Type.Sample;

        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("download", MDCMSDownloadResult.class);
        if (!isSample) {
            request.addSignedParam("assertionid", profile.getAssertionId());
            request.putParam("devicecode", profile.getDeviceCode());
            request.putParam("devicename", profile.getDeviceName());
        }
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("permitid", permitId);
        request.addSignedParam("permit_type", permitType);
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSDownloadListResult, Exception, Void> downloadList()
    {
        // Without a config the returned promise is never resolved or rejected, so callbacks
        // attached to it never run.
        if (config == emptyConfig) {
            return new DeferredObject<>();
        }

        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSDownloadListResult> request = new MDCMSRequest<>("download_list", MDCMSDownloadListResult.class);
        request.putParam("account", profile.getAccount());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSTicketListResult, Exception, Void> ticketBasic(String serviceCode)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSTicketListResult> request = new MDCMSRequest<>("tt_basic", MDCMSTicketListResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSPermitResult, Exception, Void> permitDetail(String permitId, String serviceCode)
    {
        final MDCMSRequest<MDCMSPermitResult> request = new MDCMSRequest<>("permit_detail", MDCMSPermitResult.class);
        request.putParam("permitid", permitId);
        request.putParam("serviceid", serviceCode);
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> login(String assertionId)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("login", MDCMSResult.class);
        request.addSignedParam("assertionid", assertionId);
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.putParam("devicename", profile.getDeviceName());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSResult, Exception, Void> logout()
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        if (!profile.isLoggedIn()) {
            // Rejects at once without a network call when no account is stored.
            return new DeferredObject<MDCMSResult, Exception, Void>().reject(new MDCMSException("ログインしていません。", null));
        }

        final MDCMSRequest<MDCMSResult> request = new MDCMSRequest<>("logout", MDCMSResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        // The profile is cleared whether the server call resolves or rejects.
        return execute(request).always(new AlwaysCallback<MDCMSResult, Exception>() {
            @Override
            public void onAlways(Promise.State state, MDCMSResult resolved, Exception rejected) {
                MDCMSProfile.getInstance(context).clear();
            }
        });
    }

    public Promise<MDCMSOldKeyResult, Exception, Void> oldKey(String permitId, String serviceCode, String fileId)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSOldKeyResult> request = new MDCMSRequest<>("old_key", MDCMSOldKeyResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("permitid", permitId);
        request.addSignedParam("fileid", fileId);
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        // devicecode is added after the checksum step here.
        request.putParam("devicecode", profile.getDeviceCode());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSDownloadResult, Exception, Void> redownload(String permitId, String serviceCode)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSDownloadResult> request = new MDCMSRequest<>("redownload", MDCMSDownloadResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("permitid", permitId);
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSReportTimeResult, Exception, Void> reportTicketTime(String ticketId, String serviceCode, int seconds)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSReportTimeResult> request = new MDCMSRequest<>("tt_time", MDCMSReportTimeResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("ticketid", ticketId);
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addSignedParam("time", seconds);
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSUseTicketResult, Exception, Void> useTicket(String ticketId, String serviceCode)
    {
        final MDCMSProfile profile = MDCMSProfile.getInstance(context);

        final MDCMSRequest<MDCMSUseTicketResult> request = new MDCMSRequest<>("tt_use", MDCMSUseTicketResult.class);
        request.addSignedParam("account", profile.getAccount());
        request.addSignedParam("serviceid", serviceCode);
        request.addSignedParam("ticketid", ticketId);
        request.addSignedParam("devicecode", profile.getDeviceCode());
        request.addTimestamp();
        request.addChecksum(config.getChecksumKey());
        request.putParam("app_id", config.getAppId());
        applyConfigParams(request);

        return execute(request);
    }

    public Promise<MDCMSVersionCheckResult, Exception, Void> checkVersion(final String version)
    {
        final MDCMSRequest<MDCMSVersionCheckResult> request = new MDCMSRequest<>("version_check", MDCMSVersionCheckResult.class);
        request.putParam("app_id", config.getAppId());
        request.putParam("app_version", version);
        applyConfigParams(request);

        // The check runs as a side effect; the promise still resolves with the same result.
        return execute(request).then(new DoneCallback<MDCMSVersionCheckResult>() {
            @Override
            public void onDone(MDCMSVersionCheckResult result)
            {
                try
                {
                    // Example: app_require 2.0.0 against version 1.9.3 sets the flag; if both fail
                    // to parse, both are 0.0.0 and equal, so the flag stays unset.
                    Version requiredVersion = parseVersion(result.app_require);
                    Version currentVersion = parseVersion(version);
                    if (requiredVersion.compareTo(currentVersion) > 0) {
                        MDCMSProfile.getInstance(context).setNeedUpdate(true);
                    }
                }
                catch (IllegalArgumentException e) {
                    // Ignore
                }
            }
        });
    }
}
