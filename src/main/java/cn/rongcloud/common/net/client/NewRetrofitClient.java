/*
 * Holds one shared Retrofit aimed at the RCE server. It is built on an OkHttp client that passes
 * each call through a fixed interceptor chain, a duplicate-request filter and ten-second timeouts.
 * Its DNS uses the system resolver under a VPN and HttpDns otherwise. Callers take the singleton
 * from newInstance and get API proxies from createService. rebuildSsl builds a whole new client,
 * so certificate settings applied by HTTPSCerUtils take effect, and publishes it through a
 * volatile field.
 */
package cn.rongcloud.common.net.client;

import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.NetUtils;
import cn.rongcloud.common.net.interceptor.AddCookiesInterceptor;
import cn.rongcloud.common.net.interceptor.AddHeaderInterceptor;
import cn.rongcloud.common.net.interceptor.AuthInterceptor;
import cn.rongcloud.common.net.interceptor.ConnectivityInterceptor;
import cn.rongcloud.common.net.interceptor.HttpContentInterceptor;
import cn.rongcloud.common.net.interceptor.HttpMockInterceptor;
import cn.rongcloud.common.net.interceptor.NetworkErrorReportInterceptor;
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

public class NewRetrofitClient {
    private static final String BASE_URL_END = "/";
    /**
     * Full URLs, each prefixed with the RCE server address, that the duplicate filter lets
     * through. Matching is exact string equality, so the prefix must match too.
     */
    public static List<String> whiteUrlList;
    static {
        whiteUrlList = new ArrayList<>();
        // 以下网址不过滤重复请求
        whiteUrlList.add(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/message/laterDealWith/all");
        whiteUrlList.add(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/generate/temEncrypt");
        whiteUrlList.add(ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/token/authority/query");
    }

    private static final String BASE_URL = ServerAddressManager.getInstance().getServerAddress().getRceServer();

    /**
     * Static initializers run in source order, so this must stay below BASE_URL. Moved above it,
     * the constructor would receive a null base URL.
     */
    private static NewRetrofitClient instance = new NewRetrofitClient(BASE_URL);

    public static NewRetrofitClient newInstance() {
        return instance;
    }

    private final String baseUrl;

    /**
     * Volatile so that a Retrofit swapped in by rebuildSsl on one thread is seen by createService
     * on other threads. Only the writer takes the lock.
     */
    private volatile Retrofit retrofit;

    public NewRetrofitClient(String baseUrl) {
        this.baseUrl = baseUrl;
        this.retrofit = buildRetrofit(baseUrl);
    }

    /**
     * 证书刷新后需要重新创建Retrofit，否则还是使用的旧证书
     */
    public synchronized void rebuildSsl() {
        // Only proxies created after this call use the new client. Services already returned by
        // createService stay bound to the Retrofit they were made from.
        this.retrofit = buildRetrofit(baseUrl);
        SLog.d("Teams-Log", "NewRetrofitClient", "SSL证书热刷 NewRetrofitClient.rebuildSsl 完成", true);
    }

    /**
     * Interceptors run in the order they are added, so the connectivity check comes first and the
     * duplicate filter comes last among them.
     */
    private Retrofit buildRetrofit(String baseUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new ConnectivityInterceptor())
                .addInterceptor(new AddCookiesInterceptor(BaseApplication.getContext()))
                .addInterceptor(new AddHeaderInterceptor("application/json"))
                .addInterceptor(new HttpContentInterceptor())
                .addInterceptor(new HttpMockInterceptor())
                .addInterceptor(new ResponseSetCookieIntercepter(BaseApplication.getContext()))
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new NetworkErrorReportInterceptor())
                // 过滤重复请求
                .addInterceptor(new SameRequestFilterInterceptor()
                        .config(ServerAddressManager.getInstance().getServerAddress().isDebug(), true,
                                new SameRequestFilterInterceptor.IConfig() {
                                    @Override
                                    public boolean shouldFilter(String url) {
                                        // Returns true, meaning filter, when the list is null or
                                        // empty. It returns false only for a URL on the list.
                                        return whiteUrlList == null || whiteUrlList.size() <= 0 || !whiteUrlList.contains(url);
                                    }

                                    @Override
                                    public String generateCacheKey(Request request) {
                                        String bodyContent = null;
                                        RequestBody body = request.body();
                                        if (body != null) {
                                            // The body is written into an in-memory buffer and
                                            // decoded with the platform default charset, so its
                                            // text becomes part of the key. A null body leaves
                                            // bodyContent null.
                                            Buffer buffer = new Buffer();
                                            try {
                                                body.writeTo(buffer);
                                            } catch (IOException e) {
                                                // If the body fails to serialize, key generation
                                                // stops with an unchecked exception instead of
                                                // producing a key without the body.
                                                throw new RuntimeException(e);
                                            }
                                            Charset charset = Charset.defaultCharset();
                                            if (charset != null) {
                                                bodyContent = buffer.readString(charset);
                                            }
                                        }
                                        if (!TextUtils.isEmpty(bodyContent)) {
                                            return MD5Utils.encode(request.url().url() + "###" + request.method() + "###" + bodyContent);
                                        }
                                        return MD5Utils.encode(request.url().url() + "###" + request.method());
                                    }

                                    @Override
                                    public long responseCacheTimeInMills() {
                                        // 1000 ms, so the filter is configured with a one-second
                                        // window.
                                        return 1 * 1000L;
                                    }
                                }))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);

        // 设置 HttpDns
        builder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                // An empty hostname is logged and answered with an empty list; it never reaches
                // either resolver.
                if(TextUtils.isEmpty(hostname)){
                    SLog.e("Teams-HttpRequest", "OkHttpClient", "hostname can not be null");
                    return Collections.emptyList();
                }
                // vpn 开启情况下使用系统dns查询
                if(NetUtils.isVpnUsed()) {
                    // Under a VPN the lookup goes straight to Dns.SYSTEM, skipping HttpDns and its
                    // fallbacks.
                    SLog.d("Teams-HttpRequest", "OkHttpClient", "开启了vpn");
                    return Dns.SYSTEM.lookup(hostname);
                }
                // 当前情况下使用httpdns去查询
                return HttpDns.lookup(hostname);
            }
        });

        // Applies HTTPSCerUtils certificate settings to the builder before build. rebuildSsl
        // repeats this step by rebuilding everything.
        HTTPSCerUtils.setNewCertificates(BaseApplication.getContext(), builder);

        OkHttpClient okHttpClient = builder.build();
        // okHttp 并发数与同一域名并发数
        okHttpClient.dispatcher().setMaxRequests(32);
        // At most 32 requests run at once overall and 5 per host. Further enqueued calls wait in
        // the dispatcher.
        okHttpClient.dispatcher().setMaxRequestsPerHost(5);
        // Retrofit requires a base URL ending in '/', hence BASE_URL_END. Responses are parsed
        // with Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl + BASE_URL_END)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }

    public <T> T createService(Class<T> clazz) {
        return retrofit.create(clazz);
    }
}
