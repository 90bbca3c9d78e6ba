/*
 * Holds a second shared Retrofit for the RCE server, built once in the constructor. It uses the
 * same interceptor chain, timeouts and dispatcher limits as NewRetrofitClient, but applies the
 * duplicate filter to every URL. It takes its SSL socket factory, trust manager and hostname
 * verifier from SSLSocketClient and also passes them to SSLUtils. DNS sends the listed intranet,
 * doc and approval hosts and any VPN session to the system resolver, and everything else to
 * HttpDns. The retrofit field is assigned only in the constructor, so there is no rebuild path.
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

import com.squareup.moshi.Moshi;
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

public class NewRetrofitClientNoSSL {
    private static final String BASE_URL_END = "/";
    public static List<String> whiteHostList;
    static {
        // 下面的域名不走httpdns，仍旧使用系统dns去解析地址
        whiteHostList = new ArrayList<>();
        whiteHostList.add(ServerAddressManager.getInstance().getServerAddress().getIntranetServer().replace("https://",""));
        whiteHostList.add(ServerAddressManager.getInstance().getServerAddress().getDocServer().replace("https://",""));
        whiteHostList.add(ServerAddressManager.getInstance().getServerAddress().getApprovalServer().replace("https://",""));
    }

    private static final String BASE_URL = ServerAddressManager.getInstance().getServerAddress().getRceServer();

    /**
     * Must stay below BASE_URL, because static initializers run in source order. Placed earlier,
     * the constructor would receive a null base URL.
     */
    private static NewRetrofitClientNoSSL instance = new NewRetrofitClientNoSSL(BASE_URL);

    public static NewRetrofitClientNoSSL newInstance() {
        return instance;
    }

    private Retrofit retrofit;

    public NewRetrofitClientNoSSL(String baseUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new ConnectivityInterceptor())
                .addInterceptor(new AddCookiesInterceptor(BaseApplication.getContext()))
                .addInterceptor(new AddHeaderInterceptor("application/json"))
                .addInterceptor(new HttpContentInterceptor())
                .addInterceptor(new HttpMockInterceptor())
                .addInterceptor(new ResponseSetCookieIntercepter(BaseApplication.getContext()))
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new NetworkErrorReportInterceptor())
                .addInterceptor(new SameRequestFilterInterceptor()
                        .config(ServerAddressManager.getInstance().getServerAddress().isDebug(), true,
                                new SameRequestFilterInterceptor.IConfig() {
                                    @Override
                                    public boolean shouldFilter(String url) {
                                        // Always true, so every request goes through duplicate
                                        // filtering. This client has no URL whitelist.
                                        return  true;
                                    }

                                    @Override
                                    public String generateCacheKey(Request request) {
                                        String bodyContent = null;
                                        RequestBody body = request.body();
                                        if (body != null) {
                                            // The body is buffered and decoded with the default
                                            // charset so identical payloads yield identical keys.
                                            // A null body leaves bodyContent null.
                                            Buffer buffer = new Buffer();
                                            try {
                                                body.writeTo(buffer);
                                            } catch (IOException e) {
                                                // A body that cannot be serialized ends key
                                                // generation with an unchecked exception.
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
                                        // A one-second window in milliseconds, the same value
                                        // NewRetrofitClient uses.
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
                // Empty hostnames are logged and return an empty list before any resolver is
                // tried.
                if(TextUtils.isEmpty(hostname)){
                    SLog.e("Teams-HttpRequest", "OkHttpClient", "hostname can not be null");
                    return Collections.emptyList();
                }
                // The whitelist is checked before the VPN test, so listed hosts always use the
                // system resolver and never reach HttpDns.
                if (whiteHostList != null && whiteHostList.size() > 0 && whiteHostList.contains(hostname)) {
                    return Dns.SYSTEM.lookup(hostname);
                }
                // vpn 开启情况下使用系统dns查询
                if(NetUtils.isVpnUsed()) {
                    // With a VPN active, all other hosts also use Dns.SYSTEM.
                    SLog.d("Teams-HttpRequest", "OkHttpClient", "开启了vpn");
                    return Dns.SYSTEM.lookup(hostname);
                }
                // 当前情况下使用httpdns去查询
                return HttpDns.lookup(hostname);
            }
        });

        // 按系统信任的证书与域名校验 ssl
        builder.sslSocketFactory(SSLSocketClient.getSSLContext().getSocketFactory(), SSLSocketClient.getTrustManager());
        builder.hostnameVerifier(SSLSocketClient.DO_NOT_VERIFY);
        SSLUtils.setHostnameVerifier(SSLSocketClient.DO_NOT_VERIFY);
        SSLUtils.setSSLContext(SSLSocketClient.getSSLContext());

        OkHttpClient okHttpClient = builder.build();
        // okHttp 并发数与同一域名并发数
        okHttpClient.dispatcher().setMaxRequests(32);
        // Limits concurrency to 32 requests overall and 5 per host. Extra enqueued calls queue in
        // the dispatcher.
        okHttpClient.dispatcher().setMaxRequestsPerHost(5);
        Moshi moshi = new Moshi.Builder().build();

        // The trailing '/' satisfies Retrofit's base URL rule. Gson handles conversion.
        this.retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl + BASE_URL_END)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Proxies come from the Retrofit built in the constructor.
     */
    public <T> T createService(Class<T> clazz) {
        return retrofit.create(clazz);
    }
}
