/*
 * Holds the five client settings unchanged after construction. It does no checks, so a null or
 * malformed value passes through as given. App builds one at startup from string resources and
 * hands it to MDCMSClient.setConfig, passing null for the extra query.
 */
package jp.velvaro.mdcms;

/**
 * Where the client sends its calls: the API base (the action is appended as a path segment), the
 * image base, the app id sent with every call, the key of the checksum, and an optional extra
 * query ("a=1&b=2") added to every call.
 */
public class MDCMSStoreConfig
{
    private final String apiBaseUrl;
    private final String imageBaseUrl;
    private final String appId;
    private final String checksumKey;
    private final String extraQuery;

    public MDCMSStoreConfig(String apiBaseUrl, String imageBaseUrl, String appId, String checksumKey, String extraQuery)
    {
        this.apiBaseUrl = apiBaseUrl;
        this.imageBaseUrl = imageBaseUrl;
        this.appId = appId;
        this.checksumKey = checksumKey;
        this.extraQuery = extraQuery;
    }

    public String getApiBaseUrl()
    {
        return apiBaseUrl;
    }

    public String getImageBaseUrl()
    {
        return imageBaseUrl;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getChecksumKey()
    {
        return checksumKey;
    }

    public String getExtraQuery()
    {
        return extraQuery;
    }
}
