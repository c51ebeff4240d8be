/*
 * Sends JSON POSTs and file downloads through OkHttp and reports outcomes through CommonCallback
 * or DownloadListener. Both public POST overloads lead into the private postRequest, the timed one
 * after deriving a client from the shared one. Each request is built on the caller's thread, so a
 * malformed URL is reported synchronously. Everything after that arrives through enqueue's
 * callbacks. Status failures, transport errors and read errors all end in the error callback,
 * while an exception thrown by onSuccess is reported apart from them.
 */
package com.priralio.code.base.net.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.linphone.conference.ServerException;

/**
 * Asynchronous HTTP helpers. Callbacks run on OkHttp's worker threads.
 */
public class HttpUtills {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every call so connections and threads are pooled; the timed overload derives from
     * it instead of building a fresh client.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface DownloadListener {
        void onProgress(Response response, long max, long progress);

        void onFinish(File saveFile);

        void onFailure(Exception e);
    }

    public static void postRequest(String url, JSONObject params, CommonCallback<String> callback) {
        postRequest(client, url, params, callback);
    }

    /**
     * @param connectTimeout connect timeout in milliseconds
     * @param readTimeout    read timeout in milliseconds
     */
    public static void postRequest(String url, JSONObject params, int connectTimeout, int readTimeout,
                                   CommonCallback<String> callback) {
        // newBuilder keeps this client's connection pool and dispatcher and changes only the two
        // timeouts, e.g. 5000 and 10000 give a 5 s connect and a 10 s read limit.
        OkHttpClient timed = client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
        postRequest(timed, url, params, callback);
    }

    /**
     * A non-2xx answer reaches onError as a ServerException with its status code.
     */
    private static void postRequest(OkHttpClient httpClient, String url, JSONObject params,
                                    final CommonCallback<String> callback) {
        Request request;
        try {
            // Request.Builder.url rejects a malformed URL with IllegalArgumentException, which is
            // caught so it reaches onError rather than the caller.
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, params.toString())).build();
        } catch (IllegalArgumentException e) {
            callback.onError(e, false);
            return;
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the body on every path, including the status failure
                // thrown below.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new ServerException(response.code(), "请求有错：" + response);
                    }
                    // A missing body becomes an empty string, so onSuccess is not handed null.
                    body = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    callback.onError(e, false);
                    return;
                }
                // onSuccess runs outside the reading block so its own RuntimeException is told
                // apart, arriving in onError with isOnCallback true.
                try {
                    callback.onSuccess(body);
                } catch (RuntimeException e) {
                    callback.onError(e, true);
                }
            }
        });
    }

    /**
     * Downloads url into savePath, reporting progress against Content-Length.
     */
    public static void getDownRequest(String url, final String savePath, final DownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onFailure(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(savePath);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new ServerException(response.code(), "下载失败：" + response);
                    }
                    // contentLength is -1 when the server sends no length, so max may be -1 while
                    // progress still grows.
                    long max = body.contentLength();
                    long progress = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            // Progress is cumulative: reads of 8192, 8192 and 3616 bytes report
                            // 8192, 16384 and 20000.
                            progress += len;
                            listener.onProgress(response, max, progress);
                        }
                    }
                } catch (IOException e) {
                    listener.onFailure(e);
                    return;
                }
                // Reached only after both streams are closed, so the file is fully written when
                // onFinish sees it.
                listener.onFinish(file);
            }
        });
    }
}
