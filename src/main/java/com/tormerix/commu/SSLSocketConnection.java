/*
 * Lays TLS over the TCP socket that SocketConnection opens. init builds an SSL socket factory and
 * records whether a certificate from CommuParams is pinned. Each connect then calls open, which
 * wraps the plain socket, performs the handshake and checks the peer. init must therefore succeed
 * before connect.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.InitException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket通讯 TLS over the TCP connection of SocketConnection. The host's certificate is
 * trusted when it is CommuParams.getCer() (installed through TrustCertInstall) or, without one,
 * when the platform's CAs vouch for it.
 */
public class SSLSocketConnection extends SocketConnection implements SSLConnection {

	/**
	 * Stays null until init succeeds; open uses it without a check.
	 */
	private SSLSocketFactory factory = null;
	private boolean pinned = false;

	@Override
	public void init(Context ctx, CommuParams params) throws InitException {
		// Runs first so that ip, port and timeout are set, whether they come from params or from
		// commu.xml.
		super.init(ctx, params);
		try {
			TrustManager[] trustManagers = null;
			if (params != null && params.getCer() != null) {
				KeyStore keyStore = new TrustCertInstall(
						new ByteArrayInputStream(params.getCer().getBytes("UTF-8"))).install();
				if (keyStore == null) {
					throw new InitException(1, "The certificate can't be installed.");
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				trustManagers = tmf.getTrustManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers make the context use the platform's default CAs; null key
			// managers mean no client certificate is offered.
			context.init(null, trustManagers, null);
			factory = context.getSocketFactory();
			pinned = trustManagers != null;
		} catch (InitException e) {
			throw e;
		} catch (Exception e) {
			throw new InitException(1, "SSL init failed: " + e.getMessage());
		}
	}

	@Override
	protected Socket open(String ip, int port, int timeout) throws IOException {
		Socket plain = super.open(ip, port, timeout);
		try {
			// Wraps the already connected socket, using ip as the peer's host name; autoClose true
			// means closing the TLS socket also closes the plain one.
			SSLSocket ssl = (SSLSocket) factory.createSocket(plain, ip, port, true);
			// Runs the handshake now, so a certificate failure surfaces inside connect as
			// ERR_CONNECT rather than on the first send.
			ssl.startHandshake();
			// Without a pinned certificate, the host name must also match the certificate that the
			// platform's CAs accepted.
			if (!pinned && !HttpsURLConnection.getDefaultHostnameVerifier().verify(ip, ssl.getSession())) {
				throw new SSLPeerUnverifiedException("Host name does not match the certificate: " + ip);
			}
			return ssl;
		} catch (IOException | RuntimeException e) {
			plain.close();
			throw e;
		}
	}
}
