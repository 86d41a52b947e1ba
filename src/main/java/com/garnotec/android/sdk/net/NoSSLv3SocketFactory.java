/*
 * Wraps another SSLSocketFactory. Each of the five createSocket overloads here delegates, then
 * passes the result through makeSocketSafe, which rewrites the socket's protocol list. Cipher
 * suite queries are answered from the delegate's lists after filterSuites. The suites enabled on
 * the sockets themselves are left untouched. Sockets that are not SSLSocket pass through
 * unchanged.
 */
package com.garnotec.android.sdk.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper that removes SSLv3 from the protocols of created
 * sockets and SSL_ suites from the reported cipher suites.
 */
final class NoSSLv3SocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory delegate;

	NoSSLv3SocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	/**
	 * Removes only the first "SSLv3" entry. If nothing is left, it falls back to "TLSv1":
	 * {"SSLv3"} becomes {"TLSv1"}, and {"SSLv3","TLSv1.2"} becomes {"TLSv1.2"}.
	 */
	static String[] filterProtocols(String[] protocols) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(protocols));
		int removeProtocol = list.indexOf("SSLv3");
		if (removeProtocol >= 0)
			list.remove(removeProtocol);
		if (list.isEmpty())
			list.add("TLSv1");
		return list.toArray(new String[list.size()]);
	}

	static String[] filterSuites(String[] suites) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(suites));
		// The i-- after a removal makes the loop re-check slot i, which now holds the next
		// element; without it, two adjacent SSL_ names would leave the second in place.
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).startsWith("SSL_"))
				list.remove(i--);
		// Each of these two names is removed at most once, by its first occurrence.
		int removeSuite = list.indexOf("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
		if (removeSuite >= 0)
			list.remove(removeSuite);
		removeSuite = list.indexOf("TLS_FALLBACK_SCSV");
		if (removeSuite >= 0)
			list.remove(removeSuite);
		return list.toArray(new String[list.size()]);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return filterSuites(delegate.getDefaultCipherSuites());
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return filterSuites(delegate.getSupportedCipherSuites());
	}

	/**
	 * Changes to the parameter object take effect only after it is passed back through
	 * setSSLParameters, hence the read, filter and write sequence.
	 */
	private Socket makeSocketSafe(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLParameters params = sslSocket.getSSLParameters();
			params.setProtocols(filterProtocols(params.getProtocols()));
			sslSocket.setSSLParameters(params);
		}
		return socket;
	}

	/**
	 * Layers TLS over the already connected socket s; autoClose is passed through to the delegate
	 * unchanged.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return makeSocketSafe(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return makeSocketSafe(delegate.createSocket(host, port, localAddress,
				localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return makeSocketSafe(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return makeSocketSafe(delegate.createSocket(address, port,
				localAddress, localPort));
	}
}
