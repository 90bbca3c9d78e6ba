/*
 * Builds a Retrofit client for a fixed external HTTPS host rather than the RCE server. Unlike
 * RetrofitClientNoSSL, it adds no connectivity, cookie, header or auth interceptors and sets no
 * custom SSL socket factory, so TLS uses OkHttp's default platform trust. It keeps the content,
 * mock, Set-Cookie and duplicate-request interceptors, the same DNS selection, and the same
 * timeouts and dispatcher limits. The shared instance is created when the class loads, after
 * whiteHostList is filled, and createService binds service interfaces to that single Retrofit.
 */
package cn.rongcloud.common.net.client;

import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.NetUtils;
import cn.rongcloud.common.net.interceptor.HttpContentInterceptor;
import cn.rongcloud.common.net.interceptor.HttpMockInterceptor;
import cn.rongcloud.common.net.interceptor.ResponseSetCookieIntercepter;
import cn.rongcloud.common.net.interceptor.SameRequestFilterInterceptor;
import cn.rongcloud.common.util.log.SLog;

import com.xuexiang.xaop.util.MD5Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientNoSSL2 {
    // 这些域名走系统DNS解析
    public static List<String> whiteHostList = new ArrayList<>();

    static {
        whiteHostList.add(
                ServerAddressManager.getInstance()
                        .getServerAddress()
                        .getIntranetServer()
                        .replace("https://", ""));
        whiteHostList.add(
                ServerAddressManager.getInstance()
                        .getServerAddress()
                        .getDocServer()
                        .replace("https://", ""));
        whiteHostList.add(
                ServerAddressManager.getInstance()
                        .getServerAddress()
                        .getApprovalServer()
                        .replace("https://", ""));
    }

    private static final String BASE_URL_END = "/";
    /**
     * Unlike the other clients, the base URL is a constant and is not read from
     * ServerAddressManager.
     */
    private static final String BASE_URL = "https://tingwu.cn-beijing.aliyuncs.com";

    private static final String ACTION = "GetTaskInfo";
    private static final String VERSION = "2023-09-30";

    private static RetrofitClientNoSSL2 instance;

    static {
        // Runs after whiteHostList is filled, and BASE_URL is a compile-time constant, so the
        // constructor sees both.
        instance = new RetrofitClientNoSSL2(BASE_URL);
    }

    private Retrofit retrofit;

    public static RetrofitClientNoSSL2 newInstance() {
        return instance;
    }

    public RetrofitClientNoSSL2(String baseUrl) {
        // The chain starts at HttpContentInterceptor. The connectivity, cookie, header and auth
        // interceptors used by the other clients are not added, so whatever they contribute there
        // is absent here.
        OkHttpClient.Builder okHttpClientBuilder =
                new OkHttpClient.Builder()
                        .addInterceptor(new HttpContentInterceptor())
                        .addInterceptor(new HttpMockInterceptor())
                        .addInterceptor(
                                new ResponseSetCookieIntercepter(BaseApplication.getContext()))
                        .addInterceptor(
                                new SameRequestFilterInterceptor()
                                        .config(
                                                ServerAddressManager.getInstance()
                                                        .getServerAddress()
                                                        .isDebug(),
                                                true,
                                                new SameRequestFilterInterceptor.IConfig() {
                                                    @Override
                                                    public boolean shouldFilter(String url) {
                                                        // Every URL goes through duplicate filtering; there
                                                        // is no exemption list.
                                                        return true;
                                                    }

                                                    @Override
                                                    public String generateCacheKey(
                                                            Request request) {
                                                        // The key is the MD5 of "url###method###body",
                                                        // falling back to "url###method" when there is no
                                                        // body or it reads as empty. Reading copies the body
                                                        // into a Buffer and rethrows an IOException
                                                        // unchecked.
                                                        RequestBody requestBody = request.body();
                                                        String body = null;
                                                        if (requestBody != null) {
                                                            Buffer buffer = new Buffer();
                                                            try {
                                                                requestBody.writeTo(buffer);
                                                            } catch (IOException e) {
                                                                throw new RuntimeException(e);
                                                            }

                                                            Charset charset =
                                                                    Charset.defaultCharset();
                                                            if (null != charset) {
                                                                body =
                                                                        buffer.readString(
                                                                                charset);
                                                            }
                                                        }

                                                        // For example, a GET has no body, so two GETs with
                                                        // the same URL and method give the same key. Two
                                                        // POSTs with different JSON bodies give different
                                                        // keys.
                                                        if (!TextUtils.isEmpty(body)) {
                                                            // 有请求体
                                                            return MD5Utils.encode(
                                                                    request.url().url()
                                                                            + "###"
                                                                            + request.method()
                                                                            + "###"
                                                                            + body);
                                                        }

                                                        return MD5Utils.encode(
                                                                request.url().url()
                                                                        + "###"
                                                                        + request.method());
                                                    }

                                                    @Override
                                                    public long responseCacheTimeInMills() {
                                                        // The 1000 ms window passed to the filter, the same
                                                        // value as in the other clients.
                                                        return 1000L;
                                                    }
                                                }))
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS);

        // Whitelisted hosts use system DNS, as do all hosts while a VPN is active; the rest go to
        // HttpDns. An empty hostname yields an empty address list, which OkHttp turns into an
        // UnknownHostException.
        okHttpClientBuilder.dns(
                new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname)
                            throws UnknownHostException {
                        if (TextUtils.isEmpty(hostname)) {
                            SLog.e("Teams-HttpRequest", "OkHttpClient", "hostname can not be null");
                            return Collections.emptyList();
                        }
                        if (whiteHostList != null
                                && whiteHostList.size() > 0
                                && whiteHostList.contains(hostname)) {
                            return Dns.SYSTEM.lookup(hostname);
                        }
                        if (NetUtils.isVpnUsed()) {
                            SLog.d("Teams-HttpRequest", "OkHttpClient", "开启了vpn");
                            return Dns.SYSTEM.lookup(hostname);
                        }
                        return HttpDns.lookup(hostname);
                    }
                });

        // No sslSocketFactory or hostnameVerifier is set before build(), so OkHttp's defaults
        // apply.
        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        // Dispatcher limits are applied after build(): 32 calls in flight overall and 5 per host;
        // the rest wait in the queue.
        okHttpClient.dispatcher().setMaxRequests(32); // 最大请求数
        okHttpClient.dispatcher().setMaxRequestsPerHost(5); // 同1个host请求 最多5个
        retrofit =
                new Retrofit.Builder()
                        .client(okHttpClient)
                        .baseUrl(baseUrl + BASE_URL_END)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
    }

    /**
     * Each call creates a proxy bound to the single Retrofit built at class load.
     */
    public <T> T createService(Class<T> clazz) {
        return retrofit.create(clazz);
    }
}
