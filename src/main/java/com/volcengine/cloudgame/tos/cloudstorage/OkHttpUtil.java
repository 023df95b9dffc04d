/*
 * Posts JSON bodies asynchronously through one shared OkHttpClient, so all calls reuse its
 * connection pool and threads.
 */
package com.volcengine.cloudgame.tos.cloudstorage;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous HTTP calls on one shared OkHttpClient.
 */
public class OkHttpUtil {
    /**
     * The utf-8 charset in the media type tells OkHttp how to encode the body string.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * POSTs json with the given headers (null for none); the outcome goes to callback on
     * OkHttp's thread, which must close the response.
     */
    public static void post(String url, String json, Map<String, String> headers, Callback callback) {
        // RequestBody.create(String, MediaType) encodes the text with the media type's charset.
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // addHeader appends rather than replacing, so it keeps any header the builder
                // already has.
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // enqueue returns at once, and the request runs on OkHttp's dispatcher threads.
        sClient.newCall(builder.build()).enqueue(callback);
    }
}
