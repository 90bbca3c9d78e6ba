/*
 * Wraps one shared OkHttpClient for the app's JSON requests, file downloads and multipart uploads,
 * and turns replies into typed callback results. get, post, put and delete pick a base address
 * from the URL's path through transferBaseUrl, enqueue an asynchronous call, and hand the reply to
 * one of two handleResponse overloads. Those overloads read the callback's own generic type
 * argument to choose one of three Gson envelope shapes, then call onSuccess or onFail and pass the
 * business code to the RceInterceptor. Transport failures go through handleFail, and failed codes
 * are logged and reported by reportErrorMessage. init and rebuildSslClient replace the shared
 * client, which is the one cancelRequest and cancelAllRequest then act on.
 */
package io.rong.imkit.rcelib.net;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.NetUtils;
import cn.rongcloud.common.net.client.HTTPSCerUtils;
import cn.rongcloud.common.net.client.HttpDns;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.interceptor.AddCookiesInterceptor;
import cn.rongcloud.common.net.interceptor.AddHeaderInterceptor;
import cn.rongcloud.common.net.interceptor.HttpContentInterceptor;
import cn.rongcloud.common.net.interceptor.HttpMockInterceptor;
import cn.rongcloud.common.net.interceptor.ResponseSetCookieIntercepter;
import cn.rongcloud.common.net.interceptor.SameRequestFilterInterceptor;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.xuexiang.xaop.util.MD5Utils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.RceInterceptor;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.net.internal.GsonResultGetWayInfo;
import io.rong.imkit.rcelib.net.internal.GsonResultInfo;
import io.rong.imkit.rcelib.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * Instance state is the shared client, the Gson instance, the cookie preferences handle and the
 * RceInterceptor. init and rebuildSslClient reassign the client field, so calls already enqueued
 * stay on whichever client was current when they started.
 */
public class HttpClientHelper {
    /**
     * Media type for the JSON bodies sent by post, put and delete. Its charset parameter makes
     * OkHttp encode each string body as UTF-8.
     */
    private final static MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private final static String TAG = "HttpClientHelper";
    private final static String RCE_COOKIE_STORE = "cookieStore";
    public static final int DEFAULT_LIMIT = Integer.MAX_VALUE;
    public static final int DEFAULT_OFFSET = 0;
    /**
     * Built once when the class is loaded, from the host of the base server address known at that
     * moment. getRealUpdateApkFileUrl falls back to it, so later changes to the server address do
     * not reach this value.
     */
    private static final String DEFAULT_UPDATE_FILE_URL =
            "https://"
                    + Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost()
                    + "/rce-app/clientInstallPack/down"
                    + "?packageType=360teams"
                    + "&platformType=android";
    /**
     * Filled from the server address singleton when the instance is created, then replaced by the
     * constructor's baseUrl argument. It is the fallback base of transferBaseUrl, the base of
     * getToken and the key that getCookie looks up.
     */
    private String BASE_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer();
    /**
     * These three are the alternative bases chosen by transferBaseUrl: the VPN server for VPN-only
     * paths, the app server for gateway-style paths and the approval server for the approval
     * redirect path.
     */
    private String BASE_URL_NEED_VPN = ServerAddressManager.getInstance().getServerAddress().getSkServer();
    private String BASE_RCE_APP = ServerAddressManager.getInstance().getServerAddress().getRceServer();
    private String BASE_URL_APPROVAL_APP = ServerAddressManager.getInstance().getServerAddress().getApprovalServer();
    /**
     * Path prefixes tested by isOutterInterface. A relative URL that begins with any of them is
     * sent to BASE_RCE_APP and parsed as a gateway reply.
     */
    private String GETWAY_PREFIX = "/token";
    private String WORK_SPACE_SIGNIN_PREFIX = "/dgt/portal";
    private String MEETING_PREFIX = "/dgt/meeting";
    private String RCE_PREFIX = "/rce-app";

    /**
     * isApprovalInterface matches this with contains, not startsWith, so it is also found inside
     * absolute URLs.
     */
    private String GET_APPROVAL_URL = "/approval/approval/task/toUrl";

    /**
     * This and APPROVAL_PREFIX mark VPN-only paths. isInnerInterface tests them as prefixes, and
     * handleFail tests them with contains to turn lookup failures and timeouts into
     * NEED_VPN_ERROR.
     */
    private String CLOUD_DOC_PREFIX = "/dgt/shimo";

    private String APPROVAL_PREFIX = "/approval";


    /**
     * Shared client for every call except the two uploads, which build their own clients.
     * cancelRequest and cancelAllRequest walk this client's dispatcher.
     */
    private OkHttpClient okHttpClient;
    /**
     * Opened lazily by getCookie or clearAllCookie, so it stays null until one of them runs.
     */
    private SharedPreferences cookieSp;
    /**
     * Built with serializeNulls, so null values in the parameter maps of post, put and delete are
     * sent as JSON null rather than dropped. The same instance parses every reply envelope.
     */
    private Gson gson;
    private Context context;
    /**
     * Receives the decoded business code after each reply that parses, on success and on failure.
     * It is not called for HTTP status errors, unparseable bodies or null envelopes.
     */
    private RceInterceptor interceptor;

    /**
     * context is stored before init runs because getCookie, clearAllCookie, the second
     * downloadFile, uploadFile and rebuildSslClient read the field later.
     */
    public HttpClientHelper(Context context, String baseUrl, RceInterceptor interceptor) {
        SLog.d("Teams-Log", TAG, "初始化--HttpClientHelper#构造方法");
        this.BASE_URL = baseUrl;
        this.interceptor = interceptor;
        this.context = context;
        init(context);
    }

    /**
     * Rebuilds both the shared client and the Gson instance. Calling it again replaces the client,
     * and calls already started on the previous client are then out of reach of cancelRequest.
     */
    public void init(Context context) {
        this.okHttpClient = buildOkHttpClient(context);
        SLog.e("Teams-HttpRequest", TAG, "HttpClientHelper初始化");
        gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Assembles the shared client. It adds the application interceptors, 10-second timeouts, a DNS
     * resolver that switches on VPN state, a debug-only content interceptor and the HTTPSCerUtils
     * certificate setup, then raises the per-host concurrency limit. It also assigns the field
     * itself, so the returned client and okHttpClient are the same object.
     */
    private OkHttpClient buildOkHttpClient(Context context) {
        // Application interceptors run in the order they are added. The reply-cookie interceptor
        // is therefore outermost and sees each response after every interceptor added below it.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new ResponseSetCookieIntercepter(context))
                .addInterceptor(new AddCookiesInterceptor(context))
                .addInterceptor(new AddHeaderInterceptor("application/json"))
                .addInterceptor(new HttpMockInterceptor())
                .addInterceptor(new SameRequestFilterInterceptor()
                        .config(ServerAddressManager.getInstance().getServerAddress().isDebug(), true, new SameRequestFilterInterceptor.IConfig() {
                            @Override
                            public boolean shouldFilter(String url) {
                                // A URL listed in RetrofitClient.whiteUrlList is exempt from
                                // filtering. Any other URL is filtered, including when the list is
                                // null or empty. The match is exact string equality with the URL
                                // passed in.
                                List<String> whiteUrlList = RetrofitClient.whiteUrlList;
                                if (whiteUrlList != null && whiteUrlList.size() > 0) {
                                    if (whiteUrlList.contains(url)) {
                                        return false;
                                    }
                                }
                                return true;
                            }

                            @Override
                            public String generateCacheKey(Request request) {
                                // The key is an MD5 of the URL, the method and the body text,
                                // joined by '###'. Two requests get different keys only if one of
                                // those parts differs. The body is copied into a Buffer by
                                // writeTo, which reads it once here before the real send; a write
                                // failure becomes a RuntimeException.
                                String param = null;
                                RequestBody requestBody = request.body();
                                if (requestBody != null) {
                                    Buffer requestBuffer = new Buffer();
                                    try {
                                        requestBody.writeTo(requestBuffer);
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                    // Identical bodies decode to identical text under the same
                                    // charset, and equal text is what makes keys equal.
                                    Charset charset = Charset.defaultCharset();
                                    if (charset != null) {
                                        param = requestBuffer.readString(charset);
                                    }
                                }
                                String key;
                                if (!TextUtils.isEmpty(param)) {
                                    key = MD5Utils.encode(request.url().url() + "###" + request.method() + "###" + param);
                                } else {
                                    key = MD5Utils.encode(request.url().url() + "###" + request.method());
                                }
                                return key;
                            }

                            @Override
                            public long responseCacheTimeInMills() {
                                // The filter is given 1000 ms as its response cache time.
                                return 1000L;
                            }
                        }));
        // Connect, read and write each time out after 10 seconds. The upload clients keep 10
        // seconds for connect and read but allow 30 seconds for writing.
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        builder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                // An empty host gets an empty address list instead of a lookup. OkHttp then treats
                // the host as unresolved and fails the call.
                if (TextUtils.isEmpty(hostname)) {
                    SLog.e("Teams-HttpRequest", "OkHttpClient", "hostname can not be null");
                    return Collections.emptyList();
                }
                // With a VPN active, resolution goes to Dns.SYSTEM; without one, it goes to
                // HttpDns.lookup.
                if (NetUtils.isVpnUsed()) {
                    SLog.d("Teams-HttpRequest", "OkHttpClient", "开启了vpn");
                    return Dns.SYSTEM.lookup(hostname);
                }
                return HttpDns.lookup(hostname);
            }
        });
        // Only debug server configurations get HttpContentInterceptor. It is added after the
        // others, so it is the innermost application interceptor.
        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
            builder.addInterceptor(new HttpContentInterceptor());
        }
        HTTPSCerUtils.setNewCertificates(context, builder);

        SLog.e("Teams-HttpRequest", TAG, "HttpClientHelper初始化");
        okHttpClient = builder.build();
        // Raises the dispatcher's per-host limit from OkHttp's default of 5 to 10 concurrent
        // calls. Calls beyond that limit wait in the queue, which cancelRequest also scans.
        okHttpClient.dispatcher().setMaxRequestsPerHost(10);
        return okHttpClient;
    }

    /**
     * Clears both cookie stores: the COOKIE_STORE section of TeamsShareDataManager and the
     * cookieStore SharedPreferences file. The preferences file is written asynchronously through
     * apply.
     */
    public void clearAllCookie() {
        TeamsShareDataManager.getInstance().clearAll(ShareData.COOKIE_STORE);
        // cookieSp is otherwise set only by getCookie, so it is opened here when still null.
        if (cookieSp == null) {
            cookieSp = context.getSharedPreferences(RCE_COOKIE_STORE, Context.MODE_PRIVATE);
        }
        cookieSp.edit().clear().apply();
    }


    /**
     * Sends a GET to BASE_URL plus api, with the map as query parameters, and bypasses
     * transferBaseUrl. The reply goes through the Callback form of handleResponse. With no network
     * it returns without calling the callback. On transport failure it reports NETWORK_ERROR
     * directly, without handleFail's VPN mapping. The request has no tag, so cancelRequest cannot
     * match it.
     */
    public <T> void getToken(final String api, Map<String, String> values, final Callback<T> callback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        // BASE_URL plus api must form a valid http or https URL. HttpUrl.parse returns null
        // otherwise, and newBuilder then throws before anything is sent.
        HttpUrl.Builder httpUrl = HttpUrl.parse(BASE_URL + api).newBuilder();
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(httpUrl.build())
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
                handleResponse(api, call, response, callback);
            }
        });
    }


    /**
     * Returns the cookie string stored under BASE_URL. It prefers the TeamsShareDataManager store
     * and falls back to the cookieStore preferences. For example, if the store holds nothing for
     * the key and the preferences hold 'a=b', it copies 'a=b' into the store and returns it. If
     * both are empty, it writes an empty string to the store and returns null.
     */
    public String getCookie() {
        URI uri = URI.create(BASE_URL);
        // The key is BASE_URL passed through URI.create and back to a string. BASE_URL must
        // therefore be a valid URI, or create throws IllegalArgumentException.
        if (SPUtil.isContainKeyForMMKV(uri.toString(), ShareData.COOKIE_STORE)) {
            String cookie = TeamsShareDataManager.getInstance().getString(uri.toString(), "", ShareData.COOKIE_STORE);
            if (!TextUtils.isEmpty(cookie)) {
                return cookie;
            }
        }
        // Assigning cookieSp here gives clearAllCookie a ready handle on later calls.
        this.cookieSp = context.getSharedPreferences(RCE_COOKIE_STORE, Context.MODE_PRIVATE);
        String cookie = this.cookieSp.getString(uri.toString(), "");
        //复写到mmkv里
        TeamsShareDataManager.getInstance().put(uri.toString(), cookie, ShareData.COOKIE_STORE);
        return (cookie == null || cookie.isEmpty()) ? null : cookie;
    }

    /**
     * Downloads url to the absolute path filename with the shared client and reports success with
     * a null result. With no network, no callback is made. Transport errors and local write errors
     * both become NETWORK_ERROR, and a non-2xx status becomes that code's RceErrorCode. The
     * request is tagged with url, so cancelRequest(url) can stop it.
     */
    public void downloadFile(String url, final String filename, final Callback callback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        OkHttpClient okHttpClient = this.okHttpClient;
        HttpUrl.Builder httpUrl = HttpUrl.parse(url).newBuilder();
        Request request = new Request.Builder()
                .url(httpUrl.build())
                .tag(url)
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
                // The body of an unsuccessful reply is never read, so the reply is closed before
                // the callback runs.
                if (!response.isSuccessful()) {
                    response.close();
                    if (callback != null) {
                        callback.onFail(RceErrorCode.valueOf(response.code()));
                    }
                    return;
                }

                // Okio.sink opens the file for writing from the start, so an existing file at
                // filename is overwritten.
                try (BufferedSource source = response.body().source();
                     BufferedSink sink = Okio.buffer(Okio.sink(new File(filename)))) {
                    // The explicit flush and closes make the file complete on disk before
                    // onSuccess runs. The try-with-resources then closes both again, which has no
                    // further effect.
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
     * Follows the same download flow as the other overload, with three differences: it appends
     * params as query parameters, writes under filename inside
     * Utils.getAttachDownloadDir(context), and can report progress. With a null callback the reply
     * is closed unread, so nothing is written to disk.
     */
    public void downloadFile(String strUrl, final String filename, Map<String, String> params, final Callback callback, final ProgressCallback progressCallback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        OkHttpClient okHttpClient = this.okHttpClient;
        if (progressCallback != null) {
            // 添加拦截器，自定义ResponseBody，添加下载进度
            okHttpClient = okHttpClient.newBuilder().addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressCallback))
                            .build();
                }
            }).build();
        }

        HttpUrl.Builder httpUrl = HttpUrl.parse(strUrl).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // Tagged with the original strUrl, without the added query parameters. That exact string
        // is what cancelRequest must be given.
        Request request = new Request.Builder()
                .url(httpUrl.build())
                .tag(strUrl)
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
                if (callback == null) {
                    response.close();
                    return;
                }
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFail(RceErrorCode.valueOf(response.code()));
                    return;
                }
                // Here filename is a name inside the attachment directory, not a full path as in
                // the first overload.
                try (BufferedSource source = response.body().source();
                     BufferedSink sink = Okio.buffer(Okio.sink(new File(Utils.getAttachDownloadDir(context), filename)))) {
                    source.readAll(sink);
                    sink.flush();
                    sink.close();
                    source.close();
                    callback.onSuccess(null);
                } catch (Exception e) {
                    callback.onFail(RceErrorCode.NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * 上传文件
     *
     * @param uri             要上传的文件Uri
     * @param uploadUrl       上传地址
     * @param token           上传Token
     * @param key             文件Key，用于标识文件
     * @param mimeType        文件MIME类型
     * @param responseHandler 响应处理器
     */
    public void uploadFileFromUri(Context context, Uri uri, String uploadUrl, String token, String key, String mimeType, okhttp3.Callback responseHandler) {

        // Posts a multipart form with token, key and a file part streamed from a content Uri, on a
        // client built for this call. It does not check connectivity first and sets no request
        // tag. Errors while building the request are printed and swallowed without calling
        // responseHandler. Network results are forwarded unchanged to responseHandler on OkHttp's
        // callback thread.
        try {
            // 构建普通表单字段（token, key）
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("token", token)     // 表单字段：token
                    .addFormDataPart("key", key)         // 表单字段：key
                    .addFormDataPart(
                            "file",                // 表单字段：file
                            key,                         // 文件名（与key一致）
                            new RequestBody() {          // 自定义RequestBody处理Uri
                                @Override
                                public MediaType contentType() {
                                    // MediaType.parse returns null for a malformed mimeType. In
                                    // that case the file part goes out without a Content-Type
                                    // header.
                                    return MediaType.parse(mimeType);
                                }

                                @Override
                                public void writeTo(BufferedSink sink) throws IOException {
                                    // The stream is opened inside writeTo, not when the body is
                                    // built. Each write, including an OkHttp retry, therefore
                                    // reads the content from the start, and a Uri that cannot be
                                    // opened fails the call with an IOException at send time. No
                                    // length is declared, so the multipart body has unknown length
                                    // and is sent chunked.
                                    InputStream inputStream = null;
                                    try {
                                        // 通过Uri获取InputStream
                                        ContentResolver contentResolver = context.getContentResolver();
                                        inputStream = contentResolver.openInputStream(uri);
                                        if (inputStream == null) {
                                            throw new IOException("Failed to open InputStream");
                                        }

                                        // 将文件内容写入BufferedSink
                                        byte[] buffer = new byte[8192];
                                        int bytesRead;
                                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                                            sink.write(buffer, 0, bytesRead);
                                        }
                                    } finally {
                                        // 关闭输入流
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }
                            }
                    )
                    .build();

            // 构建Request
            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build();

            // 配置OkHttpClient
            OkHttpClient.Builder uploadClientBuilder = new OkHttpClient.Builder()
                    .addInterceptor(new ResponseSetCookieIntercepter(context))
                    .addInterceptor(new AddCookiesInterceptor(context))
                    .addInterceptor(new HttpMockInterceptor())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            // This client is built per upload, apart from the shared client and its dispatcher, so
            // cancelRequest and cancelAllRequest cannot reach this call.
            if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
                uploadClientBuilder.addInterceptor(new HttpContentInterceptor());
            }
            OkHttpClient uploadClient = uploadClientBuilder.build();

            // 异步执行请求
            uploadClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(call, e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (responseHandler != null) {
                        responseHandler.onResponse(call, response);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures while preparing the request land here. They are printed, and the
            // handler is not told.
            e.printStackTrace();
        }
    }


    /**
     * Posts a multipart form built from params on its own client and forwards OkHttp's result to
     * responseHandler. Each value must be a File or a String. A File becomes a part named by its
     * map key, carrying the file's name and mimeType; a String becomes a plain field. With no
     * network it returns without calling the handler.
     */
    public void uploadFile(String tag, String strUrl, Map<String, Object> params, String mimeType, final okhttp3.Callback responseHandler, final ProgressCallback progressCallback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // Each File is read fully into memory before sending, so file size is bounded by the
            // heap. A value of any other type fails the String cast. That exception, like an
            // unreadable file or a null params map, is caught below and only printed.
            for (String key : params.keySet()) {
                if (params.get(key) instanceof File) {
                    File file = (File) params.get(key);
                    Buffer buffer = new Buffer();
                    Source source = Okio.source(file);
                    try {
                        buffer.writeAll(source);
                    } finally {
                        source.close();
                    }
                    // The same mimeType labels every file part in the form.
                    builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse(mimeType), buffer.readByteArray()));
                } else {
                    builder.addFormDataPart(key, (String) params.get(key));
                }
            }

            RequestBody requestBody = null;
            if (progressCallback != null) {
                requestBody = new ProgressRequestBody(builder.build(), progressCallback);
            } else {
                requestBody = builder.build();
            }

            Request request = new Request.Builder()
                    .url(strUrl)
                    .tag(tag)
                    .post(requestBody)
                    .build();

            // A fresh client is built per upload, with a form-encoded header interceptor. It has
            // its own dispatcher, so cancelRequest, which scans only the shared client, does not
            // find the tag set above.
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                    .addInterceptor(new ResponseSetCookieIntercepter(context))
                    .addInterceptor(new AddCookiesInterceptor(context))
                    .addInterceptor(new AddHeaderInterceptor("application/x-www-form-urlencoded"))
                    .addInterceptor(new HttpMockInterceptor())
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);
            if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
                httpBuilder.addInterceptor(new HttpContentInterceptor());
            }
            OkHttpClient httpClient = httpBuilder.build();
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (responseHandler != null) {
                        responseHandler.onFailure(call, e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (responseHandler != null) {
                        responseHandler.onResponse(call, response);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cancels every queued or running call on the shared client's dispatcher whose tag equals
     * requestTag. get and post tag calls with the URL string exactly as passed, and both download
     * overloads tag them with the download URL. For example, cancelRequest('/user/list') stops an
     * earlier get('/user/list', ...). put, delete and getToken set no tag and cannot be matched.
     * An empty tag is ignored.
     */
    public void cancelRequest(String requestTag) {
        if (TextUtils.isEmpty(requestTag)) {
            return;
        }

        // Queued calls are scanned first, then running ones. Both lists are snapshots, so calls
        // enqueued meanwhile are not seen.
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (requestTag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (requestTag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * https get
     */
    public <T> void get(final String url, final Callback<T> callback) {
        get(url, null, callback);
    }

    /**
     * https get
     */
    public <T> void get(final String url, Map<String, String> values, final Callback<T> callback) {
        // With no network it returns without a callback. An absolute http or https URL is used as
        // given; anything else is appended to the base chosen by transferBaseUrl. A URL that does
        // not parse fails with ARGUMENT_ERROR before any request is made.
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        HttpUrl httpUrl;
        if (isAbsoluteHttpUrl(url)) {
            httpUrl = HttpUrl.parse(url);
        } else {
            httpUrl = HttpUrl.parse(transferBaseUrl(url) + url);
        }
        if (httpUrl == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
        // addQueryParameter percent-encodes each value. A key already present in url is kept, and
        // the new value is appended alongside it.
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // Tagged with url exactly as the caller passed it, relative or absolute, which is the
        // string cancelRequest matches.
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .tag(url)
                .build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // With a null callback, the failure is neither logged nor reported.
                if (callback != null) {
                    printException(url, e);
                    handleFail(callback, url, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // handleResponse gets the caller's url, not the resolved address, so its prefix
                // tests see the relative path.
                handleResponse(url, call, response, callback);

            }
        });
    }

    /**
     * https post
     */
    public <T> void post(String url, final Callback<T> callback) {
        // The cast selects the String overload, which sends a null body as an empty JSON body.
        post(url, (String) null, callback);
    }

    /**
     * https post
     */
    public <T> void post(String url, Map<String, ? extends Object> params, final Callback<T> callback) {
        // A null map becomes a null JSON string, which the String overload sends as an empty body.
        // Otherwise Gson writes the map, null values included.
        post(url, params == null ? null : gson.toJson(params), callback);
    }

    public <T> void post(String url, Map<String, ? extends Object> params, final ResultCallback<T> callback) {
        post(url, params == null ? null : gson.toJson(params), callback);
    }


    /**
     * https post
     */
    public <T> void post(final String url, String json, final Callback<T> callback) {
        // Appends url to the base chosen by transferBaseUrl and posts json as application/json.
        // There is no absolute-URL check here, so url is expected to be a path. An address that
        // OkHttp rejects makes url() throw IllegalArgumentException, which becomes ARGUMENT_ERROR
        // without sending anything.
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        Request.Builder request = new Request.Builder();
        try {
            request.url(transferBaseUrl(url) + url);
            RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
            request.post(body);
            request.tag(url);
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            printException(BASE_URL + url, e);
            return;
        }

        okHttpClient.newCall(request.build()).enqueue(new okhttp3.Callback() {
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
     * Sends the same request as the Callback form, but results go to a ResultCallback, whose
     * onFail also carries a result. Transport failures are always NETWORK_ERROR here, with no
     * NEED_VPN_ERROR mapping. The reply goes to the ResultCallback form of handleResponse.
     */
    public <T> void post(final String url, String json, final ResultCallback<T> callback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        Request.Builder request = new Request.Builder();
        try {
            request.url(transferBaseUrl(url) + url);
            RequestBody body = RequestBody.create(JSON, json == null ? "" : json);
            request.post(body);
            request.tag(url);
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR, null);
            }
            printException(BASE_URL + url, e);
            return;
        }

        okHttpClient.newCall(request.build()).enqueue(new okhttp3.Callback() {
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
     * https put
     */
    public <T> void put(String url, Map<String, ? extends Object> params, final Callback<T> callback) {
        // Gson writes the map, null values included, and the JSON form of put sends it.
        put(url, gson.toJson(params), callback);
    }

    /**
     * https put
     */
    public <T> void put(final String url, String json, final Callback<T> callback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        // Unlike post, put passes json straight through, so json must not be null. A malformed
        // address also throws to the caller instead of failing the callback.
        RequestBody body = RequestBody.create(JSON, json);
        String baseUrl = transferBaseUrl(url);
        Request.Builder request = new Request.Builder();
        request.url(baseUrl + url);
        request.put(body);
        // No tag is set, so cancelRequest cannot match a put, though cancelAllRequest still stops
        // it.
        Request build = request.build();
        okHttpClient.newCall(build).enqueue(new okhttp3.Callback() {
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
     * https delete
     */
    public <T> void delete(final String url, final Callback<T> callback) {
        delete(url, null, callback);
    }

    /**
     * https delete
     */
    public <T> void delete(final String url, Map<String, ? extends Object> params, final Callback<T> callback) {
        // Sends DELETE to the base chosen by transferBaseUrl plus url. A non-null params map is
        // sent as a JSON body; a null one gives a bodyless DELETE. Failures and replies are
        // handled the same way as for put.
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }
        String baseUrl = transferBaseUrl(url);
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + url);
        if (params != null) {
            RequestBody body = RequestBody.create(JSON, gson.toJson(params));
            builder.delete(body);
        } else {
            builder.delete();
        }
        Request build = builder.build();
        okHttpClient.newCall(build).enqueue(new okhttp3.Callback() {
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
     * Turns a reply into a callback result. A null callback just closes the reply. A non-2xx
     * status is reported and failed with its HTTP code and message. Otherwise the callback's
     * generic argument decides how the body is parsed: as GsonBaseInfo itself, as a gateway
     * envelope for approval, gateway-style and VPN-only URLs, or as the default envelope. Parse
     * and read errors become NETWORK_ERROR.
     */
    private <T> void handleResponse(String url, Call call, Response response, Callback<T> callback) {
        if (callback == null) {
            response.close();
            return;
        }
        if (!response.isSuccessful()) {
            response.close();
            reportErrorMessage(call.request(), response.code(), response.message());
            callback.onFail(RceErrorCode.valueOf(response.code(), response.message()));
            return;
        }
        try {
            // Reads the type argument from the callback's class. For new Callback<UserInfo>() {
            // ... }, the first generic interface is Callback<UserInfo>, so realType becomes
            // UserInfo. A callback class with no generic interfaces ends in UNKNOWN. The first
            // interface must be the parameterized Callback for the cast below to hold.
            Type[] types = callback.getClass().getGenericInterfaces();
            if (types.length == 0) {
                callback.onFail(RceErrorCode.UNKNOWN);
                return;
            }
            Type type = types[0];
            Type[] actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
            if (actualTypeArguments.length == 0) {
                callback.onFail(RceErrorCode.UNKNOWN);
                return;
            }

            Type realType = actualTypeArguments[0];
            // When the callback asks for GsonBaseInfo itself, the whole body is parsed as that
            // type and passed on as the result, without unwrapping.
            if (realType instanceof Class && realType.equals(GsonBaseInfo.class)) {
                GsonBaseInfo gsonResultInfo = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                if (gsonResultInfo == null) {
                    callback.onFail(RceErrorCode.UNKNOWN);
                    return;
                }
                // 正常情况
                int successcode = RceErrorCode.SUCCESS.getValue();
                // 出网应用（包括登录验证、审批等）的情况
                if (isOutterInterface(url) || isInnerInterface(url)) {
                    successcode = RceErrorCode.GETWAY_SUCCESS.getValue();
                }
                // Gateway-style and VPN-only paths must carry GETWAY_SUCCESS and all other paths
                // SUCCESS. Only that one code is accepted here, whereas the gateway branch below
                // accepts either code.
                if (gsonResultInfo.getCode() == successcode) {
                    callback.onSuccess((T) gsonResultInfo);
                } else {
                    reportErrorMessage(call.request(), gsonResultInfo.getCode(), gsonResultInfo);
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfo.getCode(), gsonResultInfo.getMsg()));
                }
                // The interceptor sees the code after the callback has run, on success as well as
                // on failure.
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfo.getCode()));
            } else if (isApprovalInterface(url) || isOutterInterface(url) || isInnerInterface(url)) {
                // Approval, gateway-style and VPN-only paths are parsed as GsonResultGetWayInfo of
                // realType, and the caller receives getData(). ResultGetWayType gives Gson the
                // concrete data type, and the body is read as a stream rather than as a string.
                GsonResultGetWayInfo gsonResultInfoGetway = gson.fromJson(new JsonReader(response.body().charStream()), new ResultGetWayType(realType));
                if (gsonResultInfoGetway == null) {
                    callback.onFail(RceErrorCode.UNKNOWN);
                    return;
                }
                if (isDataStyleSuccess(gsonResultInfoGetway.getCode())) {
                    callback.onSuccess((T) gsonResultInfoGetway.getData());
                } else {
                    reportErrorMessage(call.request(), gsonResultInfoGetway.getCode(), gsonResultInfoGetway);
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfoGetway.getCode(), gsonResultInfoGetway.getMsg()));
                }
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfoGetway.getCode()));
            } else {
                // All remaining paths use GsonResultInfo of realType and hand over getResult().
                // Here only SUCCESS counts as success.
                GsonResultInfo<T> gsonResultInfo = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(realType));
                // 正常情况
                int successcode = RceErrorCode.SUCCESS.getValue();
                // Gson returns null for an empty body. That case ends in UNKNOWN without reaching
                // the interceptor.
                if (gsonResultInfo == null) {
                    callback.onFail(RceErrorCode.UNKNOWN);
                    return;
                } else if (gsonResultInfo.getCode() == successcode) {
                    callback.onSuccess(gsonResultInfo.getResult());
                } else {
                    reportErrorMessage(call.request(), gsonResultInfo.getCode(), gsonResultInfo);
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfo.getCode(), gsonResultInfo.getMsg()));
                }
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfo.getCode()));
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON and read failures are both logged and surface as NETWORK_ERROR.
            printException(url, e);
            callback.onFail(RceErrorCode.NETWORK_ERROR);
        } catch (IOException e) {
            printException(url, e);
            callback.onFail(RceErrorCode.NETWORK_ERROR);
        } finally {
            // This close also covers the early returns inside the try.
            response.close();
        }
    }

    /**
     * Maps a transport exception to an error code. A lookup failure or timeout on a URL containing
     * /dgt/shimo or /approval becomes NEED_VPN_ERROR; anything else becomes NETWORK_ERROR. For
     * example, a SocketTimeoutException on '/approval/list' gives NEED_VPN_ERROR, while a
     * ConnectException on the same path gives NETWORK_ERROR.
     */
    private void handleFail(Callback callback, String url, Exception e) {
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            // 云文档，审批需要VPN,请求失败视为未开VPN
            if (url.contains(CLOUD_DOC_PREFIX) || url.contains(APPROVAL_PREFIX)) {
                if (callback != null) {
                    callback.onFail(RceErrorCode.NEED_VPN_ERROR);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onFail(RceErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * ResultCallback counterpart of the Callback form, with three differences. First, the type
     * argument is read without length checks. Second, the gateway envelope is used only for
     * gateway-style and VPN-only paths, so an absolute approval redirect URL falls to the default
     * envelope. Third, a failing business code in the default branch still passes the parsed
     * result to onFail.
     */
    private <T> void handleResponse(String url, Call call, Response response, ResultCallback<T> callback) {
        if (callback == null) {
            response.close();
            return;
        }
        if (!response.isSuccessful()) {
            response.close();
            reportErrorMessage(call.request(), response.code(), response.message());
            callback.onFail(RceErrorCode.valueOf(response.code(), response.message()), null);
            return;
        }
        // For new ResultCallback<UserInfo>() { ... }, this yields UserInfo.
        Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        try {
            if (type instanceof Class && type.equals(GsonBaseInfo.class)) {
                GsonBaseInfo gsonResultInfo = gson.fromJson(response.body().string(), GsonBaseInfo.class);
                if (gsonResultInfo == null) {
                    callback.onFail(RceErrorCode.UNKNOWN, null);
                    return;
                }
                // 正常情况
                int successcode = RceErrorCode.SUCCESS.getValue();
                // 出网应用（包括登录验证、审批等）的情况
                if (isOutterInterface(url) || isInnerInterface(url)) {
                    successcode = RceErrorCode.GETWAY_SUCCESS.getValue();
                }
                if (gsonResultInfo.getCode() == successcode) {
                    callback.onSuccess((T) gsonResultInfo);
                } else {
                    reportErrorMessage(call.request(), gsonResultInfo.getCode(), gsonResultInfo);
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfo.getCode(), gsonResultInfo.getMsg()), null);
                }
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfo.getCode()));
            } else if (isOutterInterface(url) || isInnerInterface(url)) {
                GsonResultGetWayInfo gsonResultInfoGetway = gson.fromJson(new JsonReader(response.body().charStream()), new ResultGetWayType(type));
                if (gsonResultInfoGetway == null) {
                    callback.onFail(RceErrorCode.UNKNOWN, null);
                    return;
                }
                if (isDataStyleSuccess(gsonResultInfoGetway.getCode())) {
                    callback.onSuccess((T) gsonResultInfoGetway.getData());
                } else {
                    reportErrorMessage(call.request(), gsonResultInfoGetway.getCode(), gsonResultInfoGetway);
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfoGetway.getCode(), gsonResultInfoGetway.getMsg()), null);
                }
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfoGetway.getCode()));
            } else {
                GsonResultInfo<T> gsonResultInfo = gson.fromJson(new JsonReader(response.body().charStream()), new ResultType(type));
                if (gsonResultInfo == null) {
                    callback.onFail(RceErrorCode.UNKNOWN, null);
                    return;
                }
                int successcode = RceErrorCode.SUCCESS.getValue();
                if (gsonResultInfo.getCode() == successcode) {
                    callback.onSuccess(gsonResultInfo.getResult());
                } else {
                    reportErrorMessage(call.request(), gsonResultInfo.getCode(), gsonResultInfo);
                    // Passing getResult() on failure lets the caller see any data the server sent
                    // with a failing code. Every other failure path passes null.
                    callback.onFail(RceErrorCode.valueOf(gsonResultInfo.getCode(), gsonResultInfo.getMsg()), gsonResultInfo.getResult());
                }
                interceptor.intercept(RceErrorCode.valueOf(gsonResultInfo.getCode()));
            }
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
    }

    /**
     * Writes the full stack trace of e, prefixed by url, to both SLog and the Android log.
     */
    private void printException(String url, Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        SLog.e("Teams-HttpRequest", TAG, url + " exception : " + sw.toString());
        Log.e(TAG, url + " exception : " + sw.toString());
        pw.close();
    }

    /**
     * Cancels every queued and running call on the current shared dispatcher, including progress
     * downloads, whose derived clients share it. The two upload methods, and calls on a client
     * already replaced by rebuildSslClient, are not affected.
     */
    public void cancelAllRequest() {
        okHttpClient.dispatcher().cancelAll();
    }

    private boolean isAbsoluteHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Gateway replies count as successful with either code.
     */
    private boolean isDataStyleSuccess(int successcode) {
        return successcode == RceErrorCode.GETWAY_SUCCESS.getValue()
                || successcode == RceErrorCode.SUCCESS.getValue();
    }

    // 判断请求的是不是出网应用
    private boolean isOutterInterface(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.startsWith(GETWAY_PREFIX)
                || url.startsWith(WORK_SPACE_SIGNIN_PREFIX)
                || url.startsWith(MEETING_PREFIX)
                || url.startsWith(RCE_PREFIX)
                || url.contains(RCE_PREFIX + "/")
        ) {
            return true;
        }
        return false;
    }

    // 判断请求的是不是审批
    private boolean isApprovalInterface(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A contains test, so the path is found both in relative paths and inside absolute URLs.
        return url.contains(GET_APPROVAL_URL);
    }

    // 判断请求的是不是开VPN内网应用(如云文档)
    private boolean isInnerInterface(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Prefix tests only, so absolute URLs never count as VPN-only here. The approval redirect
        // path '/approval/approval/task/toUrl' also matches.
        return (url.startsWith(CLOUD_DOC_PREFIX)
                || url.startsWith(APPROVAL_PREFIX));
    }

    // 根据url前缀转换请求base_url
    private String transferBaseUrl(String url) {

        // The order matters: '/approval/approval/task/toUrl' also starts with '/approval', so
        // without this first check it would go to BASE_URL_NEED_VPN instead of the approval
        // server. For example, '/dgt/meeting/list' goes to BASE_RCE_APP, '/dgt/shimo/docs' to
        // BASE_URL_NEED_VPN, and '/user/info' to BASE_URL.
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

    /**
     * Asks url for the real install-package address and reports it as a String. With no network it
     * returns without a callback. An empty url or an unbuilt client fails with REDIRECT_URL_NONE
     * on the caller's thread. Otherwise a blocking call runs on a ThreadManager worker, and the
     * callback is invoked on that worker thread.
     */
    public void getRealUpdateApkFileUrl(String url, final Callback<String> callback) {
        if (!SystemUtil.isNetworkConnected(BaseApplication.application)) {
            return;
        }

        if (TextUtils.isEmpty(url) || okHttpClient == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.REDIRECT_URL_NONE);
            }
        } else {
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = new Request.Builder().url(url).build();
                        // execute blocks the worker, not the caller, and uses the shared client
                        // with its interceptors and DNS.
                        Response response = okHttpClient.newCall(request).execute();
                        // Only the status and headers are read, so the body is closed at once.
                        response.close();
                        // Takes the location header of a successful response. When the header is
                        // absent, or the status is not successful, the default install-package URL
                        // is returned instead. An IOException is logged and reported as
                        // NETWORK_ERROR.
                        if (response != null && response.isSuccessful()) {
                            // Headers are not part of the body, so they stay readable after the
                            // response has been closed.
                            String url = response.header("location");
                            if (!TextUtils.isEmpty(url)) {
                                if (null != callback) {
                                    callback.onSuccess(url);
                                }
                            } else {
                                if (null != callback) {
                                    callback.onSuccess(DEFAULT_UPDATE_FILE_URL);
                                }
                            }
                        } else {
                            // 如果请求失败，也返回默认文件地址
                            if (null != callback) {
                                callback.onSuccess(DEFAULT_UPDATE_FILE_URL);
                            }
                        }
                    } catch (IOException e) {
                        SLog.e("Teams-HttpRequest", TAG, e.getMessage());
                        if (null != callback) {
                            callback.onFail(RceErrorCode.NETWORK_ERROR);
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs a failed request with its reply and forwards the error to the network-error reporter,
     * except for USER_NOT_FOUND, which is only logged. result is the parsed envelope for business
     * failures, or the HTTP status message for status failures. Gson serializes either one, so a
     * message Not Found appears as a quoted JSON string. Any exception while building the report
     * is caught and logged, so it never reaches the callback code.
     */
    private void reportErrorMessage(Request request, int code, Object result) {
        try {
            HttpUrl httpUrl = request.url();
            RequestBody oldRequestBody = request.body();
            // requestData stays empty for bodiless requests such as GET or a bodiless DELETE, so
            // their log line holds only the reply part.
            String requestData = "";
            if (oldRequestBody != null) {
                Buffer requestBuffer = new Buffer();
                // writeTo serializes the already-sent body a second time into a fresh buffer, for
                // the log only.
                oldRequestBody.writeTo(requestBuffer);
                Charset charset = StandardCharsets.UTF_8;
                MediaType contentType = oldRequestBody.contentType();
                if (contentType != null) {
                    // The body's declared charset is used when present, falling back to UTF-8. The
                    // JSON bodies sent here declare utf-8.
                    charset = contentType.charset(charset);
                }
                if (charset != null) {
                    requestData = String.format("发送请求 : method：%s   url：%s   body：%s", request.method(), request.url().uri().getPath(), requestBuffer.readString(charset));
                }
            }
            SLog.e("Teams-HttpRequest", "reportErrorMessage", requestData + "\n" + String.format("收到响应 :%s    body：%s", code, new Gson().toJson(result)), true);
            if (code == RceErrorCode.USER_NOT_FOUND.getValue()) {
                SLog.e("Teams-HttpRequest", "reportErrorMessage: user not found", httpUrl.toString(), true);
                return;
            }
            SentryReportUtil.getInstance().reportNetworkError(httpUrl.toString(), code, new Gson().toJson(result));
        } catch (Exception e) {
            Log.e("ResultCallBack", "reportErrorMessage解析异常");
        }
    }

    private static void httpLog(String tag, String message) {
    }

    /**
     * 重建 SSL 证书配置
     */
    public synchronized void rebuildSslClient() {
        // Without a context, which is captured at construction, the client cannot be rebuilt, and
        // the current one stays in use.
        if (context == null) {
            SLog.e("Teams-HttpRequest", TAG, "rebuildSslClient: context null");
            return;
        }
        // Rebuilds the entire client, interceptors and DNS included, not just its certificates.
        // Calls already on the old client continue there and are no longer reached by
        // cancelRequest or cancelAllRequest.
        okHttpClient = buildOkHttpClient(context);
        SLog.e("Teams-HttpRequest", TAG, "HttpClientHelper SSL rebuilt");
    }

    /**
     * Hand-built ParameterizedType meaning GsonResultInfo<type>. Gson needs it because the element
     * type is known only at run time, from the callback. For realType UserInfo, Gson builds the
     * envelope with its result read as UserInfo.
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
            // Returns no owner type, so Gson treats the envelope as a top-level type.
            return null;
        }

        @Override
        public Type getRawType() {
            return GsonResultInfo.class;
        }
    }

    /**
     * The same construction for GsonResultGetWayInfo<type>, used for gateway replies whose payload
     * is read through getData().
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

    /**
     * Callback variant whose onFail also carries a result. handleResponse fills it with the parsed
     * result when the default envelope reports a failing code, and passes null on every other
     * failure path.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFail(RceErrorCode errorCode, T result);
    }
}
