/*
 * Completes one MDCMS call. On success the JSON body is parsed with Gson into the request's result
 * class and the deferred is resolved; any other outcome rejects it. Status 307 and 308 replies are
 * followed by pointing the same request builder at the Location URL and re-enqueuing with this
 * same callback, so the caller's single deferred settles only after the final hop.
 */
package jp.velvaro.mdcms;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;

import java.io.IOException;

import jp.velvaro.mdcms.result.MDCMSResult;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.android.AndroidDeferredObject;

public class MDCMSCallback<T extends MDCMSResult> implements Callback
{
    /**
     * Kept so a redirect can rebuild the request with its method, headers and body unchanged.
     * url() changes it in place, so a later hop starts from the last URL.
     */
    private Request.Builder requestBuilder;
    private OkHttpClient client;
    private MDCMSRequest<T> request;
    private AndroidDeferredObject<T, Exception, Void> deferred;

    public MDCMSCallback(
        Request.Builder requestBuilder,
        OkHttpClient client,
        MDCMSRequest<T> request,
        AndroidDeferredObject<T, Exception, Void> deferred
    ) {
        this.requestBuilder = requestBuilder;
        this.client = client;
        this.request = request;
        this.deferred = deferred;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        if (!response.isSuccessful())
        {
            // Only the status and headers are read here, so the body is closed to free the connection.
            response.close();
            int statusCode = response.code();
            if (statusCode == 307 || statusCode == 308)
            {
                String location = response.header("Location");
                // A relative Location is resolved against the URL that answered; null if it is no URL.
                HttpUrl newUrl = location == null || location.isEmpty() ? null : response.request().url().resolve(location);
                if (newUrl != null) {
                    requestBuilder.url(newUrl);
                    FirebasePerfOkHttpClient.enqueue(client.newCall(requestBuilder.build()), this);
                } else {
                    // A redirect with no usable Location fails like any other error status, with
                    // the status message.
                    deferred.reject(new MDCMSException(response.message(), request));
                }
            }
            else
            {
                deferred.reject(new MDCMSException(response.message(), request));
            }
            return;
        }

        try
        {
            Gson gson = new Gson();
            deferred.resolve(gson.fromJson(response.body().string(), request.getResultClass()));
        }
        catch (Throwable t)
        {
            // Any Throwable, such as malformed JSON or a missing body, is wrapped together with
            // the request.
            deferred.reject(new MDCMSException(t, request));
        }
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
        // Network failures reject with the raw IOException, not wrapped in MDCMSException.
        deferred.reject(e);
    }
}
