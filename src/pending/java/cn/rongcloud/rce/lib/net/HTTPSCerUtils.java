/*
 * Configures TLS for an OkHttpClient.Builder and passes the same settings to SSLUtils. Each public
 * method builds an SSLContext from one trust source: a delegating X509TrustManager, one
 * certificate given as text, one raw resource, or several raw resources. It then sets the
 * builder's socket factory and trust manager from that context. Next it installs a hostname
 * verifier that accepts only hosts in VERIFY_HOST_NAME_ARRAY that also pass the platform's default
 * verifier, and hands the context and verifier to SSLUtils. Every method catches any Exception and
 * only prints it, so callers get no failure signal, and whichever method runs last decides the
 * builder's settings.
 */
package cn.rongcloud.rce.lib.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.net.client.SSLUtils;
import com.selbemex.utils.OkHttpSSLSocketFactoryCompat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HTTPSCerUtils {

    static String[] VERIFY_HOST_NAME_ARRAY = new String[]{
            Uri.parse("https://im.chat.example/api").getHost(),
            Uri.parse("https://im.chat.example/api/finance-api").getHost(),
            Uri.parse("https://approval.office.example").getHost(),
            Uri.parse("https://work.chat.example/api").getHost()
    };

    /**
     * Server chains are judged by the trust manager that
     * OkHttpSSLSocketFactoryCompat.getX509TrustManager returns rather than by a keystore built
     * here; checkClientTrusted has an empty body and getAcceptedIssuers reports no issuers.
     */
    public static void setTrustAllCertificate(OkHttpClient.Builder builder){
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // A CertificateException from the delegate propagates out of this method and
                    // ends the handshake.
                    OkHttpSSLSocketFactoryCompat.getX509TrustManager().checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            sslcontext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // The builder gets the same trustManager object the context was initialised with, so
            // both agree on which chains pass.
            builder.sslSocketFactory(sslcontext.getSocketFactory(),trustManager);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // TextUtils.isEmpty is true for null as well as "", so a missing host name is
                    // refused before the list lookup.
                    if(TextUtils.isEmpty(hostname)){
                        return false;
                    }
                    // Both checks must pass: "approval.office.example" is in the list, yet the
                    // default verifier still requires the server's certificate to name that host;
                    // a host outside the list fails even with a valid certificate.
                    return Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            builder.hostnameVerifier(hostnameVerifier);
            // SSLUtils receives the same context and verifier that the builder got just above.
            SSLUtils.setSSLContext(sslcontext);
            SSLUtils.setHostnameVerifier(hostnameVerifier);
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses cert as a single X.509 certificate from the string's bytes in the platform default
     * charset; a null cert throws NullPointerException inside the try, which is printed and leaves
     * the builder unchanged.
     */
    public static void setCertificate(Context context, OkHttpClient.Builder builder,String cert){
        try{
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream inputStream = new ByteArrayInputStream(cert.getBytes());
            Certificate certificate = certificateFactory.generateCertificate(inputStream);

            //把证书放入keyStore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // After load(null, null) the keystore is empty, so the "ca" entry is its only trust
            // anchor: servers must chain to this certificate, and the TrustManagerFactory consults
            // only this keystore.
            keyStore.setCertificateEntry("ca", certificate);

            inputStream.close();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,trustManagerFactory.getTrustManagers(),new SecureRandom());
            // The factory's first trust manager is cast for OkHttp; if it were not an
            // X509TrustManager, the ClassCastException would be caught and printed before the
            // builder changed.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if(TextUtils.isEmpty(hostname)){
                        return false;
                    }
                    return Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            builder.hostnameVerifier(hostnameVerifier);
            SSLUtils.setSSLContext(sslContext);
            SSLUtils.setHostnameVerifier(hostnameVerifier);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the text overload, except the certificate is read from a raw resource; an
     * unknown resId throws Resources.NotFoundException, which is caught and printed.
     */
    public static void setCertificate(Context context, OkHttpClient.Builder builder, int resId){
        try{
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            InputStream inputStream = context.getResources().openRawResource(resId);
            Certificate certificate = certificateFactory.generateCertificate(inputStream);

            //把证书放入keyStore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);

            inputStream.close();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,trustManagerFactory.getTrustManagers(),new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if(TextUtils.isEmpty(hostname)){
                        return false;
                    }
                    return Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            builder.hostnameVerifier(hostnameVerifier);
            SSLUtils.setSSLContext(sslContext);
            SSLUtils.setHostnameVerifier(hostnameVerifier);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Trusts all the given raw resources together, each stored under "ca" plus its index: three
     * ids give aliases ca0, ca1 and ca2, and a server chaining to any one of them passes.
     */
    public static void setCertificates(Context context,OkHttpClient.Builder builder,int... certificates){

        try{
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null,null);
            for(int i=0;i<certificates.length;i++){
                Certificate certificate = certificateFactory.generateCertificate(context.getResources().openRawResource(certificates[i]));
                String certificateAlias = "ca"+i;
                keyStore.setCertificateEntry(certificateAlias,certificate);
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,trustManagerFactory.getTrustManagers(),new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if(TextUtils.isEmpty(hostname)){
                        return false;
                    }
                    return Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            builder.hostnameVerifier(hostnameVerifier);
            SSLUtils.setSSLContext(sslContext);
            SSLUtils.setHostnameVerifier(hostnameVerifier);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
