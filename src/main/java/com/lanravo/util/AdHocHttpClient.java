/*
 * Runs synchronous OkHttp GETs whose ETag store is looked up in the SDK preferences on every call.
 * Both get and defaultResponse fall back to one locally built 404 with an empty body, so callers
 * handle failure as a status code rather than an exception.
 */
package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.PreferencesManager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking GETs that send the ETag kept for a URL and keep the ETag of each 200.
 */
public class AdHocHttpClient {
    private final OkHttpClient mClient;

    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /**
     * A failed request gives the not-found response with the failure's message.
     */
    public Response get(String url) {
        // Looked up per call, not kept; when it is null the request goes out without If-None-Match
        // and no ETag is saved.
        PreferencesManager.LanravoManager manager = LanravoApplicationDelegate.getLanravoPreferencesManager();
        Request.Builder builder = new Request.Builder().url(url);
        String eTag = manager == null ? null : manager.getETag(url);
        if (eTag != null) {
            builder.header("If-None-Match", eTag);
        }
        Request request = builder.build();
        try {
            Response response = mClient.newCall(request).execute();
            String newETag = response.header("ETag");
            // A 304 keeps the stored ETag, and so does a 200 without an ETag header.
            if (response.code() == 200 && newETag != null && manager != null) {
                manager.setETag(url, newETag);
            }
            return response;
        } catch (IOException e) {
            // Only IOException is caught; its message becomes the 404's reason phrase.
            return notFound(request, e.getMessage());
        }
    }

    public Response defaultResponse(String message) {
        // The localhost request exists only because Response.Builder needs one; nothing is sent.
        return notFound(new Request.Builder().url("http://localhost/").build(), message);
    }

    private static Response notFound(Request request, String message) {
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(404)
                .message(String.valueOf(message))
                .body(ResponseBody.create(null, new byte[0]))
                .build();
    }
}
