package com.selbemex.utils;

import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets for the SDK's WebSocket connections: the platform's trusted certificates, with the
 * protocols OkHttpSSLSocketFactoryCompat allows.
 */
public class OkHttpSSLSocketClient {

    public static SSLSocketFactory getSSLSocketFactory() {
        return OkHttpSSLSocketFactoryCompat.getSSLSocketFactory();
    }
}
