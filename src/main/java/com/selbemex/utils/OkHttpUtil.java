package com.selbemex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbemex.callbacks.VCCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP calls to the API and conference servers. Every call is asynchronous; the callback
 * runs on OkHttp's thread.
 */
public class OkHttpUtil {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .sslSocketFactory(OkHttpSSLSocketFactoryCompat.getSSLSocketFactory(),
                            OkHttpSSLSocketFactoryCompat.getX509TrustManager())
                    .build();
        }
        return client;
    }

    /**
     * Drops the client (and its pooled connections) so the next request connects afresh, as after a
     * network change.
     */
    public static synchronized void resetClient() {
        if (client != null) {
            client.dispatcher().cancelAll();
            client.connectionPool().evictAll();
            client = null;
        }
    }

    private static Headers headers(Map<String, String> header) {
        Headers.Builder builder = new Headers.Builder();
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.set(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    private static void enqueue(Request request, Callback callback) {
        getClient().newCall(request).enqueue(callback);
    }

    public static void doGet(String url, Map<String, String> header, Callback callback) {
        enqueue(new Request.Builder().url(url).headers(headers(header)).get().build(), callback);
    }

    /**
     * POSTs a JSON text.
     */
    public static void doPost(String url, String json, Map<String, String> header, Callback callback) {
        RequestBody body = RequestBody.create(json == null ? "{}" : json, JSON);
        enqueue(new Request.Builder().url(url).headers(headers(header)).post(body).build(), callback);
    }

    /**
     * POSTs the parameters as one JSON object ({} when there are none).
     */
    public static void doPost(String url, Map<String, String> params, Map<String, String> header, Callback callback) {
        String json = params == null ? "{}" : new JSONObject(params).toString();
        doPost(url, json, header, callback);
    }

    /**
     * Uploads a file as the "file" part of a multipart form.
     */
    public static void uploadFile(String url, File file, Map<String, String> header, Callback callback) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, OCTET))
                .build();
        enqueue(new Request.Builder().url(url).headers(headers(header)).post(body).build(), callback);
    }

    /**
     * Uploads a bitmap as a JPEG ("file" part) at full quality.
     */
    public static void uploadBitmap(String url, Bitmap bitmap, Map<String, String> header, Callback callback) {
        uploadBitmap(url, bitmap, 100, header, null, callback);
    }

    /**
     * Uploads a bitmap as a JPEG ("file" part) of the given quality, with the params as further
     * form fields.
     */
    public static void uploadBitmap(String url, Bitmap bitmap, int quality, Map<String, String> header,
                                    Map<String, String> params, Callback callback) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "image.jpeg", RequestBody.create(out.toByteArray(), JPEG));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(url).headers(headers(header)).post(builder.build()).build(), callback);
    }

    public static void loadImage(String url, VCCallback callback) {
        loadImage(url, null, callback);
    }

    /**
     * Downloads an image; the callback gets the decoded Bitmap, or null when the download or the
     * decoding failed.
     */
    public static void loadImage(String url, Map<String, String> header, VCCallback callback) {
        enqueue(new Request.Builder().url(url).headers(headers(header)).get().build(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.invoke((Object) null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Bitmap bitmap = null;
                if (response.isSuccessful() && response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                response.close();
                callback.invoke(bitmap);
            }
        });
    }
}
