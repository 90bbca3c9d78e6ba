/*
 * Wraps one shared OkHttp client and one Gson instance to send asynchronous GET, POST, PUT and
 * DELETE calls, downloads and multipart uploads, and to turn JSON replies into typed results.
 * transferBaseUrl picks a base host from the path prefix of each relative url. The response
 * handlers then pick one of three reply wrappers (a bare GsonBaseInfo, a gateway wrapper, or a
 * result wrapper) from the callback's generic type argument and the same prefixes. The parsed
 * status code is handed to the RceInterceptor passed in at construction. Cookies are kept in the
 * "cookieStore" SharedPreferences file, which getCookie reads and clearAllCookie empties.
 */
package cn.rongcloud.rce.lib.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.net.interceptor.AddCookiesInterceptor;
import cn.rongcloud.common.net.interceptor.AddHeaderInterceptor;
import cn.rongcloud.common.net.interceptor.ResponseSetCookieIntercepter;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.lib.R;
import cn.rongcloud.rce.lib.RceInterceptor;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.internal.GsonResultGetWayInfo;
import cn.rongcloud.rce.lib.net.internal.GsonResultInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class HttpClientHelper {

    private static final String TAG = "HttpClientHelper";
    /**
     * Content type for every JSON body sent by post, put and delete.
     */
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = Integer.MAX_VALUE;

    /**
     * Completion callback for the Callback overloads. When a call is enqueued, OkHttp runs both
     * methods on its dispatcher threads, not the caller's thread.
     */
    public interface Callback<T> {

        void onSuccess(T t);

        void onFail(RceErrorCode code);
    }

    /**
     * Like Callback, but onFail also carries a payload. Only the result-wrapper branch of
     * handleResponse fills it; every other failure passes null.
     */
    public interface ResultCallback<T> {

        void onSuccess(T t);

        void onFail(RceErrorCode errorCode, T result);
    }

    private OkHttpClient okHttpClient;
    private Gson gson;
    /**
     * Default host, replaced by the constructor's url argument before any request is built; it is
     * the fallback when no prefix matches in transferBaseUrl.
     */
    private String BASE_URL = "https://im.corp-chat.example/api";
    /**
     * Used for paths starting with CLOUD_DOC_PREFIX or APPROVAL_PREFIX, unless the approval-task
     * path matches first.
     */
    private String BASE_URL_NEED_VPN = "https://sk.corp-chat.example/api";
    private String BASE_RCE_APP = "https://im.corp-chat.example/api/gateway-api";
    private String BASE_URL_APPROVAL_APP = "https://approval.sk.corp-finance.example";
    /**
     * GETWAY_PREFIX, WORK_SPACE_SIGNIN_PREFIX, MEETING_PREFIX and RCE_PREFIX make up the prefix
     * set checked by isOutterInterface, and route to BASE_RCE_APP.
     */
    private String GETWAY_PREFIX = "/token";
    private String WORK_SPACE_SIGNIN_PREFIX = "/dgt/portal";
    private String MEETING_PREFIX = "/dgt/meeting";
    private String RCE_PREFIX = "/rce-app";
    /**
     * Matched with contains rather than startsWith, so the path may sit anywhere in the url.
     */
    private String GET_APPROVAL_URL = "/approval/approval/task/toUrl";

    /**
     * These two prefixes select BASE_URL_NEED_VPN in transferBaseUrl, and handleFail uses them to
     * turn host and timeout errors into NEED_VPN_ERROR.
     */
    private String CLOUD_DOC_PREFIX = "/dgt/shimo";
    private String APPROVAL_PREFIX = "/approval";

    /**
     * The interceptor and context are stored before init runs. handleResponse calls
     * interceptor.intercept on each parsed reply, and the cookie methods read from context.
     */
    public HttpClientHelper(Context context, String url, RceInterceptor interceptor) {
        BASE_URL = url;
        this.interceptor = interceptor;
        this.context = context;
        init(context);
    }

    private static final String RCE_COOKIE_STORE = "cookieStore";

    /**
     * Builds a new client and Gson and replaces the fields. Calls already enqueued stay on the old
     * client's dispatcher, so cancelRequest and cancelAllRequest on the new client no longer reach
     * them.
     */
    public void init(Context context) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                httpLog("http", message);
            }
        });
        // BODY level hands full request and response bodies, line by line, to httpLog.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Application interceptors run in the order added: stored cookies are attached first, then
        // headers, and ResponseSetCookieIntercepter sees the response on its way back.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new AddCookiesInterceptor(context))
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new ResponseSetCookieIntercepter(context))
                .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(60, TimeUnit.SECONDS);//设置写入超时时间
        //https 证书
        HTTPSCerUtils.setCertificates(context, builder, R.raw.teams20230402, R.raw.teams, R.raw.brivario);
        SLog.e(TAG, "HttpClientHelper初始化");
        okHttpClient = builder.build();
        //每个主机最大并发请求数为10
        okHttpClient.dispatcher().setMaxRequestsPerHost(10);
        // serializeNulls makes a map entry with a null value appear as JSON null in the request
        // body instead of being dropped.
        gson = new GsonBuilder().serializeNulls().create();

    }

    /**
     * Empties the whole "cookieStore" file, every key and not just the BASE_URL entry read by
     * getCookie.
     */
    public void clearAllCookie() {
        // cookieSp is otherwise assigned only inside getCookie, so it is opened here when still null.
        if (cookieSp == null) {
            cookieSp = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        }
        cookieSp.edit().clear().apply();
    }

    /**
     * Unlike get, this always uses BASE_URL and never transferBaseUrl. A transport failure maps
     * straight to NETWORK_ERROR, with no VPN check. HttpUrl.parse returns null for a malformed
     * url, so BASE_URL + url must form a valid http(s) address.
     */
    public <T> void getToken(final String url, Map<String, String> params, final Callback<T> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    private SharedPreferences cookieSp;
    private RceInterceptor interceptor;
    private Context context;

    /**
     * The lookup key is the string form of the BASE_URL URI. A missing entry and a stored empty
     * string both give null, so callers only ever see null or a non-empty cookie string.
     */
    public String getCookie() {
        URI uri = URI.create(BASE_URL);
        cookieSp = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        String cookieStore = cookieSp.getString(uri.toString(), "");
        if (cookieStore == null || cookieStore.isEmpty()) {
            return null;
        }
        return cookieStore;
    }

    /**
     * Streams the whole body into the file at localpath and then reports onSuccess(null). A
     * non-2xx status reports the code mapped from the HTTP status, and any exception while writing
     * reports NETWORK_ERROR.
     */
    public void downloadFile(final String url, final String localpath, final Callback callback) {
        OkHttpClient client = okHttpClient;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(url)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The response is closed before the failure callback, so the connection goes
                    // back to the pool even when the callback throws.
                    response.close();
                    if (callback != null) {
                        callback.onFail(RceErrorCode.valueOf(response.code()));
                    }
                    return;
                }

                try (BufferedSource source = response.body().source();
                     BufferedSink sink = Okio.buffer(Okio.sink(new File(localpath)))) {
                    source.readAll(sink);
                    sink.flush();
                    sink.close();
                    source.close();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.NETWORK_ERROR);
                    }
                }
            }

        });
    }

    /**
     * With a progressCallback, a derived client wraps each network response body in
     * ProgressResponseBody so progress is reported as the body is read. OkHttp's newBuilder shares
     * the dispatcher and connection pool, so the tag-based cancel methods still reach these calls.
     * The file is written as fileName inside getAttachDownloadDir.
     */
    public void downloadFile(final String url, final String fileName, Map<String, String> headerMap, final Callback callback, final ProgressCallback progressCallback) {
        OkHttpClient client = okHttpClient;
        if (progressCallback != null) {
            client = okHttpClient.newBuilder().addNetworkInterceptor(chain -> {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), progressCallback))
                        .build();
            }).build();
        }
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(url)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                {
                    // With no callback the body is never read or written to disk; the response is
                    // only closed.
                    if (callback != null) {
                        if (!response.isSuccessful()) {
                            response.close();
                            callback.onFail(RceErrorCode.valueOf(response.code()));
                            return;
                        }
                        try (BufferedSource source = response.body().source();
                             BufferedSink sink = Okio.buffer(Okio.sink(new File(getAttachDownloadDir(context), fileName)))) {
                            source.readAll(sink);
                            sink.flush();
                            sink.close();
                            source.close();
                            callback.onSuccess(null);
                        } catch (Exception e) {
                            callback.onFail(RceErrorCode.NETWORK_ERROR);
                        }
                    } else {
                        response.close();
                    }
                }
            }

        });


    }

    /**
     * When external storage is mounted, returns the path of a "pinAttach" folder at the external
     * storage root and creates that folder if missing. mkdir creates one level only, and its
     * result is not checked. When storage is not mounted, returns "/sdcard".
     */
    public static String getAttachDownloadDir(Context context) {
        String result;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "pinAttach";
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdir();
            }
            result = dir;

        } else {
            result = "/sdcard";
        }
        return result;
    }

    /**
     * Builds a multipart form from headerMap. A File value becomes a file part named after the
     * file, with mediaType as its content type; every other value is cast to String. Any exception
     * before enqueue, such as a non-String value or an unreadable file, is only printed, and
     * callback is never called in that case.
     */
    public void uploadFile(String tag, String url, Map<String, Object> headerMap, String mediaType, final okhttp3.Callback callback, final ProgressCallback progressCallback) {
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            for (String key : headerMap.keySet()) {
                if (headerMap.get(key) instanceof File) {
                    File file = (File) headerMap.get(key);
                    // The whole file is copied into memory before the part is created, so memory
                    // use grows with file size.
                    Buffer buffer = new Buffer();
                    Source source = Okio.source(file);
                    try {
                        buffer.writeAll(source);
                    } finally {
                        source.close();
                    }
                    builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse(mediaType), buffer.readByteArray()));
                } else
                    builder.addFormDataPart(key, (String) headerMap.get(key));
            }

            // ProgressRequestBody wraps the finished multipart body, so progress covers every
            // part, not one file.
            RequestBody requestBody = progressCallback != null ? new ProgressRequestBody(builder.build(), progressCallback) : builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .tag(tag)
                    .post(requestBody)
                    .build();
            // The derived client shares the shared client's dispatcher, so cancelRequest(tag) can
            // still find this upload.
            OkHttpClient client = okHttpClient.newBuilder().
                    writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The raw response is handed over unread and unclosed, so the caller's
                    // callback owns it and must close it.
                    callback.onResponse(call, response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every queued and running call whose request tag equals tag. A null or empty tag
     * returns at once without touching any call.
     */
    public void cancelRequest(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public <T> void get(final String url, final Callback<T> callback) {
        get(url, null, callback);
    }

    /**
     * The base host comes from transferBaseUrl. For example, "/dgt/meeting/list" goes to
     * BASE_RCE_APP and the params become query parameters. Transport failures go through
     * handleFail, but only when a callback exists.
     */
    public <T> void get(final String url, Map<String, String> params, final Callback<T> callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(transferBaseUrl(url) + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    handleFail(callback, url, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    /**
     * The String cast picks the String overload, and a null body is then sent as an empty JSON
     * body.
     */
    public <T> void post(final String url, final Callback<T> callback) {
        post(url, (String) null, callback);
    }

    public <T> void post(final String url, Map<String, ?> params, final Callback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    public <T> void post(final String url, Map<String, ?> params, final ResultCallback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    /**
     * builder.url throws IllegalArgumentException for a malformed address. The method then reports
     * ARGUMENT_ERROR and returns before anything is enqueued.
     */
    public <T> void post(final String url, String params, final Callback<T> callback) {
        Request.Builder builder = new Request.Builder();
        try {
            String baseUrl = transferBaseUrl(url);
            builder.url(baseUrl + url);
            if (params == null) {
                params = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            printException(BASE_URL + url, e);
            return;
        }
        // Created after the try because params is only turned from null into "" once the url has
        // been accepted.
        builder.post(RequestBody.create(JSON, params));
        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "post failure");
                if (callback != null) {
                    printException(url, e);
                    handleFail(callback, url, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    /**
     * Same flow as the Callback variant, except that a transport failure always reports
     * NETWORK_ERROR with a null payload and skips handleFail's VPN mapping.
     */
    public <T> void post(final String url, String params, final ResultCallback<T> callback) {
        Request.Builder builder = new Request.Builder();
        try {
            String baseUrl = transferBaseUrl(url);
            builder.url(baseUrl + url);
            if (params == null) {
                params = "";
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR, null);
            }
            printException(BASE_URL + url, e);
            return;
        }
        builder.post(RequestBody.create(JSON, params));
        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "post failure");
                if (callback != null) {
                    printException(url, e);
                    callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    /**
     * Gson turns a null map into the text "null", so that literal is sent as the body.
     */
    public <T> void put(String url, Map<String, ?> params, final Callback<T> callback) {
        put(url, gson.toJson(params), callback);
    }

    /**
     * No try surrounds builder.url here, so a malformed address throws IllegalArgumentException to
     * the caller instead of reaching the callback.
     */
    public <T> void put(final String url, String params, final Callback<T> callback) {
        RequestBody requestBody = RequestBody.create(JSON, params);
        String baseUrl = transferBaseUrl(url);
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + url);
        Request request = builder.put(requestBody).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    handleFail(callback, url, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    public <T> void delete(final String url, final Callback<T> callback) {
        delete(url, null, callback);
    }

    /**
     * A non-null params map is sent as a JSON body with the DELETE; null sends a DELETE with no
     * body.
     */
    public <T> void delete(final String url, Map<String, ?> params, final Callback<T> callback) {
        String baseUrl = transferBaseUrl(url);
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + url);
        if (params != null) {
            RequestBody requestBody = RequestBody.create(JSON, gson.toJson(params));
            builder.delete(requestBody);
        } else {
            builder.delete();
        }

        okHttpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    printException(url, e);
                    handleFail(callback, url, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(url, call, response, callback);
            }

        });
    }

    /**
     * Non-2xx statuses fail with the code mapped from the HTTP status. Otherwise the callback's
     * type argument picks the parse. GsonBaseInfo reads the bare body. Approval, outer and inner
     * urls read the gateway wrapper and pass its data. Everything else reads the result wrapper
     * and passes its result. The response is closed on every path, through the finally block or
     * the early close.
     */
    private <T> void handleResponse(String url, Call call, Response response, Callback<T> callback) {
        if (callback != null) {
            if (!response.isSuccessful()) {
                response.close();
                callback.onFail(RceErrorCode.valueOf(response.code()));
                return;
            }
            try {
                GsonResultInfo<T> info;
                GsonResultGetWayInfo<T> gatInfo;
                GsonBaseInfo baseInfo;
                int statusCode;
                SLog.i(TAG, "Load testing - onResponse() - success: " + url);
                // 根据回调的泛型参数确定解析的目标类型
                ParameterizedType type = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                Type entityType = type.getActualTypeArguments()[0];
                if (entityType instanceof Class && entityType.equals(GsonBaseInfo.class)) {
                    baseInfo = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                    SLog.i(TAG, "Load testing - ConvertToGson1 - success: " + url);
                    if (baseInfo == null) {
                        callback.onFail(RceErrorCode.UNKNOWN);
                        return;
                    }

                    // The expected code depends on the url. For "/token/refresh",
                    // isOutterInterface is true, so the reply must carry GETWAY_SUCCESS; for a
                    // plain "/user/info" it must carry SUCCESS.
                    int code = RceErrorCode.SUCCESS.getValue();
                    if (isOutterInterface(url) || isInnerInterface(url)) {
                        code = RceErrorCode.GETWAY_SUCCESS.getValue();
                    }
                    if (baseInfo.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(baseInfo.getCode(), baseInfo.getMsg()));
                    } else {
                        callback.onSuccess((T) baseInfo);
                    }
                    statusCode = baseInfo.getCode();
                } else if (isApprovalInterface(url) || isOutterInterface(url) || isInnerInterface(url)) {
                    gatInfo = gson.fromJson(new JsonReader(response.body().charStream()), new ResultGetWayType(entityType));
                    SLog.i(TAG, "Load testing - ConvertToGson2 - success: " + url);
                    int code = RceErrorCode.GETWAY_SUCCESS.getValue();
                    if (gatInfo.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(gatInfo.getCode(), gatInfo.getMsg()));
                    } else {
                        callback.onSuccess((T) gatInfo.getData());
                    }
                    statusCode = gatInfo.getCode();
                } else {
                    info = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(entityType));
                    SLog.i(TAG, "Load testing - ConvertToGson2 - success: " + url);
                    if (info == null) {
                        callback.onFail(RceErrorCode.UNKNOWN);
                        return;
                    }

                    int code = RceErrorCode.SUCCESS.getValue();
                    if (info.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()));
                    } else {
                        callback.onSuccess(info.getResult());
                    }
                    statusCode = info.getCode();
                }

                // Runs only after a reply has been parsed and the callback has been told. HTTP
                // errors, parse or IO exceptions and the null-info early returns skip it.
                interceptor.intercept(RceErrorCode.valueOf(statusCode));

            } catch (JsonSyntaxException e) {
                printException(url, e);
                callback.onFail(RceErrorCode.NETWORK_ERROR);
            } catch (IOException e) {
                printException(url, e);
                callback.onFail(RceErrorCode.NETWORK_ERROR);
                e.printStackTrace();
            } finally {
                response.close();
            }
        } else {
            response.close();
        }
    }

    /**
     * NEED_VPN_ERROR needs both conditions: an unknown host or timeout, and a url containing
     * CLOUD_DOC_PREFIX or APPROVAL_PREFIX. For example, a timeout on "/approval/list" gives
     * NEED_VPN_ERROR, while the same timeout on "/user/info", or a refused connection on
     * "/approval/list", gives NETWORK_ERROR.
     */
    private void handleFail(Callback callback, String url, Exception e) {
        if ((e instanceof UnknownHostException || e instanceof SocketTimeoutException)
                && (url.contains(CLOUD_DOC_PREFIX) || url.contains(APPROVAL_PREFIX))) {
            if (callback != null) {
                callback.onFail(RceErrorCode.NEED_VPN_ERROR);
            }
        } else {
            if (callback != null) {
                callback.onFail(RceErrorCode.NETWORK_ERROR);
            }
        }
    }

    /**
     * Mirrors the Callback handler with three differences. Approval-task urls are not sent to the
     * gateway branch here. A code mismatch in the result-wrapper branch passes info.getResult() to
     * onFail. The generic type is read before the try, so reflection errors escape it.
     */
    private <T> void handleResponse(String url, Call call, Response response, ResultCallback<T> callback) {
        if (callback != null) {
            if (!response.isSuccessful()) {
                response.close();
                callback.onFail(RceErrorCode.valueOf(response.code()), null);
                return;
            }
            // 根据回调的泛型参数确定解析的目标类型
            ParameterizedType type = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
            Type entityType = type.getActualTypeArguments()[0];
            try {
                GsonResultInfo<T> info;
                GsonResultGetWayInfo<T> gatInfo;
                GsonBaseInfo baseInfo;
                int statusCode;
                if (entityType instanceof Class && entityType.equals(GsonBaseInfo.class)) {
                    baseInfo = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                    int code = RceErrorCode.SUCCESS.getValue();
                    if (isOutterInterface(url) || isInnerInterface(url)) {
                        code = RceErrorCode.GETWAY_SUCCESS.getValue();
                    }
                    if (baseInfo.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(baseInfo.getCode(), baseInfo.getMsg()), null);
                    } else {
                        callback.onSuccess((T) baseInfo);
                    }
                    statusCode = baseInfo.getCode();
                } else if (isOutterInterface(url) || isInnerInterface(url)) {
                    gatInfo = gson.fromJson(new JsonReader(response.body().charStream()), new ResultGetWayType(entityType));
                    SLog.i(TAG, "Load testing - ConvertToGson2 - success: " + url);
                    int code = RceErrorCode.GETWAY_SUCCESS.getValue();
                    if (gatInfo.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(gatInfo.getCode(), gatInfo.getMsg()), null);
                    } else {
                        callback.onSuccess((T) gatInfo.getData());
                    }
                    statusCode = gatInfo.getCode();
                } else {
                    info = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(entityType));
                    if (info == null) {
                        callback.onFail(RceErrorCode.UNKNOWN, null);
                        return;
                    }
                    int code = RceErrorCode.SUCCESS.getValue();
                    if (info.getCode() != code) {
                        callback.onFail(RceErrorCode.valueOf(info.getCode(), info.getMsg()), info.getResult());
                    } else {
                        callback.onSuccess(info.getResult());
                    }
                    statusCode = info.getCode();
                }
                interceptor.intercept(RceErrorCode.valueOf(statusCode));
            } catch (JsonSyntaxException e) {
                printException(url, e);
                callback.onFail(RceErrorCode.NETWORK_ERROR, null);
            } catch (IOException e) {
                printException(url, e);
                callback.onFail(RceErrorCode.NETWORK_ERROR, null);
                e.printStackTrace();
            } finally {
                response.close();
            }
        } else {
            response.close();
        }
    }

    /**
     * Renders the full stack trace to a string and writes it to both SLog and the Android log,
     * tagged with the api path.
     */
    private void printException(String api, Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        SLog.e(TAG, api + " exception : " + stringWriter.toString());
        Log.e(TAG, api + " exception : " + stringWriter.toString());
        printWriter.close();
    }

    /**
     * Cancels queued and running calls on the shared dispatcher, which includes calls from the
     * derived clients used for downloads and uploads.
     */
    public void cancelAllRequest() {
        okHttpClient.dispatcher().cancelAll();
    }

    /**
     * Prefix test on the relative path. A full url such as one passed to downloadFile never
     * matches, and neither do null or empty strings.
     */
    private boolean isOutterInterface(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith(GETWAY_PREFIX) || url.startsWith(WORK_SPACE_SIGNIN_PREFIX) || url.startsWith(MEETING_PREFIX) || url.startsWith(RCE_PREFIX));
    }

    private boolean isApprovalInterface(String url) {
        return !TextUtils.isEmpty(url) && url.contains(GET_APPROVAL_URL);
    }

    private boolean isInnerInterface(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith(CLOUD_DOC_PREFIX) || url.startsWith(APPROVAL_PREFIX));
    }

    /**
     * The order matters because "/approval/approval/task/toUrl" also starts with APPROVAL_PREFIX.
     * Testing approval first sends it to BASE_URL_APPROVAL_APP rather than BASE_URL_NEED_VPN. A
     * path matching none of the checks falls back to BASE_URL.
     */
    private String transferBaseUrl(String url) {
        if (isApprovalInterface(url)) {
            return BASE_URL_APPROVAL_APP;
        }
        if (isOutterInterface(url)) {
            return BASE_RCE_APP;
        }
        if (isInnerInterface(url)) {
            return BASE_URL_NEED_VPN;
        }
        return BASE_URL;
    }

    private static void httpLog(String tag, String msg) {
    }

    /**
     * Builds the runtime type GsonResultInfo<type> from the type read off the callback. Gson needs
     * this to deserialize the generic result field into the caller's concrete class instead of a
     * map. The owner type is null.
     */
    private static class ResultType implements ParameterizedType {

        private final Type type;

        public ResultType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return GsonResultInfo.class;
        }
    }

    /**
     * Same as ResultType, but the raw type is GsonResultGetWayInfo, so its data field is parsed
     * into the callback's type argument.
     */
    private static class ResultGetWayType implements ParameterizedType {

        private final Type type;

        public ResultGetWayType(Type type) {
            this.type = type;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{type};
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return GsonResultGetWayInfo.class;
        }
    }
}
