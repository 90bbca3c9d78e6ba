package cn.rongcloud.common.net.client;

import android.content.Context;

import cn.rongcloud.common.ca.CertPinMaterial;
import cn.rongcloud.common.util.log.SLog;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS set-up of the app's HTTP clients.
 */
public class HTTPSCerUtils {

    private static final String TAG = "HTTPSCerUtils";

    /**
     * Trusts the current pinned certificates (the cached remote ones and the bundled ones, see
     * CertPinMaterial) as the only anchors of the client built from builder. With no pinned
     * certificate the builder keeps the platform's trust. The clients call this again when the
     * certificates are refreshed (rebuildSsl).
     */
    public static void setNewCertificates(Context context, OkHttpClient.Builder builder) {
        if (context == null) {
            return;
        }
        try {
            List<X509Certificate> certificates = CertPinMaterial.INSTANCE.loadPinsForPublicKey(context);
            if (certificates.isEmpty()) {
                return;
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            for (int i = 0; i < certificates.size(); i++) {
                keyStore.setCertificateEntry("ca" + i, certificates.get(i));
            }
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            SSLUtils.setSSLContext(sslContext);
        } catch (Exception e) {
            // The client keeps the platform's trust when the pinned certificates cannot be used.
            SLog.e("Teams-HttpRequest", TAG, "setNewCertificates failed: " + e.getMessage());
        }
    }
}
