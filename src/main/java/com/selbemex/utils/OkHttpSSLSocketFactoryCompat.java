/*
 * Produces TLS sockets that enable only those platform-supported protocols whose names don't
 * contain "SSL". A static block asks the default factory for an unconnected socket, filters its
 * supported protocols and closes it. The constructor builds a TLS SSLContext from the given trust
 * manager, and each createSocket overload delegates to that context's factory and then sets the
 * filtered protocols on the result. getSSLSocketFactory combines this with the platform's default
 * trust manager.
 */
package com.selbemex.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class OkHttpSSLSocketFactoryCompat extends SSLSocketFactory {

	public static OkHttpSSLSocketFactoryCompat getSSLSocketFactory() {
		return new OkHttpSSLSocketFactoryCompat(getX509TrustManager());
	}

	// Returns the platform's default trust manager, which validates server certificates.
	public static X509TrustManager getX509TrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	private SSLSocketFactory defaultFactory;
	
	public OkHttpSSLSocketFactoryCompat(X509TrustManager tm){
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			X509TrustManager[] tms = null;
			// With a null trust manager the array stays null, and SSLContext.init then falls back
			// to its default trust managers.
			if(tm!=null){
				tms = new X509TrustManager[]{tm};
			}
			sslContext.init(null, tms, null);
			defaultFactory = sslContext.getSocketFactory();
		}catch (GeneralSecurityException e){
			// Construction fails with an AssertionError if TLS is unavailable or the context
			// cannot initialise.
			throw new AssertionError();
		}
	}

	static String[] protocols;
	static String[] cipherSuites;

	static {
		try {
			SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			if (null != socket) {
				List<String> protocolList = new LinkedList<String>();
				for (String protocol : socket.getSupportedProtocols()) {
					// The match is case-insensitive: for example "SSLv3" is dropped and "TLSv1.2"
					// is kept.
					if (!protocol.toUpperCase().contains("SSL"))
						protocolList.add(protocol);
				}
				protocols = protocolList.toArray(new String[protocolList.size()]);
				socket.close();
			}
		} catch (IOException e) {
			// Wrapped as unchecked, so a failure here stops the class from initialising at all.
			throw new RuntimeException(e);
		}
	}

	/**
	 * When the static block found no socket, protocols stays null and the socket keeps its own
	 * defaults.
	 */
	private void upgradeTLS(SSLSocket ssl) {
		String[] protocols = OkHttpSSLSocketFactoryCompat.protocols;
		if (null != protocols) {
			ssl.setEnabledProtocols(protocols);
		}
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return cipherSuites;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		Socket ssl = defaultFactory.createSocket(s, host, port, autoClose);
		// Only SSLSocket results get the protocol list; any other socket is returned as the
		// delegate made it.
		if (ssl instanceof SSLSocket) {
			upgradeTLS((SSLSocket) ssl);
		}
		return ssl;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		Socket ssl = defaultFactory.createSocket(host, port);
		if (ssl instanceof SSLSocket) {
			upgradeTLS((SSLSocket) ssl);
		}
		return ssl;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {
		Socket ssl = defaultFactory.createSocket(host, port, localHost, localPort);
		if (ssl instanceof SSLSocket) {
			upgradeTLS((SSLSocket) ssl);
		}
		return ssl;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket ssl = defaultFactory.createSocket(host, port);
		if (ssl instanceof SSLSocket) {
			upgradeTLS((SSLSocket) ssl);
		}
		return ssl;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
			int localPort) throws IOException {
		Socket ssl = defaultFactory.createSocket(address, port, localAddress, localPort);
		if (ssl instanceof SSLSocket) {
			upgradeTLS((SSLSocket) ssl);
		}
		return ssl;
	}
}
