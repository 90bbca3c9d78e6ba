/*
 * Supplies a TLS SSLContext and an X509TrustManager to clients that configure their own socket
 * factory. Server certificate checks are logged and then delegated to the trust manager from
 * OkHttpSSLSocketFactoryCompat. getSSLContext initializes a fresh context with that manager on
 * every call.
 */
package cn.rongcloud.common.net.client;

import android.util.Log;

import com.selbemex.utils.OkHttpSSLSocketFactoryCompat;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketClient {
    /**
     * Holds the platform default hostname verifier, captured at class load.
     */
    public static HostnameVerifier DO_NOT_VERIFY = HttpsURLConnection.getDefaultHostnameVerifier();

    private static X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("checkClientTrusted", "authType:" + authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("checkServerTrusted", "authType:" + authType);
            OkHttpSSLSocketFactoryCompat.getX509TrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public static X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Initialized with no key managers and default randomness. Any failure is rethrown as
     * IllegalStateException, so callers get an unchecked exception instead of a null context.
     */
    public static SSLContext getSSLContext() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{trustManager};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, null);
            return sc;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

}
