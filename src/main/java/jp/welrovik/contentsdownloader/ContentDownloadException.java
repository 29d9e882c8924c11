/*
 * Unchecked exception for a non-success HTTP reply that keeps the OkHttp Response, so its code and
 * message stay available.
 */
package jp.welrovik.contentsdownloader;

import okhttp3.Response;

public class ContentDownloadException extends RuntimeException {
    private Response response;

    public ContentDownloadException(Response response) {
        super(response.message());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
