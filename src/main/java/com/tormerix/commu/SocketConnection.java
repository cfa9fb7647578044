/*
 * Carries one request and its reply to the host over TCP. The calls go init, connect, send,
 * receive, disconnect. init sets the address, port and timeout; connect stores the socket that
 * send, receive and disconnect use. Before connect the socket is null, and send or receive then
 * fail with ConnectException. Subclasses change only how the socket is opened, by overriding open.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * <PRE>
 * socket通讯 TCP connection to the host
 *      主机地址/端口/超时(秒)来自CommuParams, 参数为空时来自commu.xml
 *      The host's address, port and timeout in seconds come from CommuParams, or from
 *      commu.xml when no params are given.
 * </PRE>
 */
public class SocketConnection implements Connection {

	protected String ip = null;
	protected int port = 0;
	/**
	 * In seconds; used for both the connect limit and each read's limit.
	 */
	protected int timeout = 0;
	private Socket socket = null;

	@Override
	public void init(Context ctx, CommuParams params) throws InitException {
		if (params != null) {
			ip = params.getIp();
			port = params.getPort();
			timeout = params.getTimeout();
		} else {
			XMLmanager xml = new XMLmanager();
			// The XML text is trimmed, so whitespace around the address in commu.xml does not
			// break the connect.
			ip = xml.getNodeString(ctx, "commu.xml", "ip").trim();
			port = xml.getNodeInt(ctx, "commu.xml", "port");
			timeout = xml.getNodeInt(ctx, "commu.xml", "timeout");
		}
		LogUtil.si(getClass(), "init: ip = " + ip + " port = " + port + " timeout = " + timeout);
	}

	/**
	 * 建立连接 Opens the TCP connection; SSL connections wrap it.
	 */
	protected Socket open(String ip, int port, int timeout) throws IOException {
		Socket s = new Socket();
		// Converts seconds to milliseconds, so 30 becomes 30000; a timeout of 0 lets connect wait
		// without limit.
		s.connect(new InetSocketAddress(ip, port), timeout * 1000);
		return s;
	}

	@Override
	public void connect() throws ConnectException {
		try {
			// Any failure, including a TLS handshake error from a subclass's open, is reported as
			// ERR_CONNECT.
			socket = open(ip, port, timeout);
			// Limits each blocking read in receive; a read that waits longer throws and is
			// reported as ERR_RECEIVE.
			socket.setSoTimeout(timeout * 1000);
		} catch (Exception e) {
			LogUtil.se(getClass(), e);
			throw new ConnectException(ERR_CONNECT, "Connecting to the host failed: " + e.getMessage());
		}
	}

	@Override
	public void send(byte[] data) throws ConnectException {
		try {
			// Writes the whole array and then flushes it; a null socket or null data ends up as
			// ERR_SEND.
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (Exception e) {
			throw new ConnectException(ERR_SEND, "Sending failed: " + e.getMessage());
		}
	}

	@Override
	public byte[] receive() throws ConnectException {
		try {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks, and out gathers a reply of any length.
			byte[] buf = new byte[1024];
			int n;
			// 读到主机关闭连接为止 The reply ends when the host closes the connection.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// An empty array means the host closed the connection without replying.
			return out.toByteArray();
		} catch (Exception e) {
			throw new ConnectException(ERR_RECEIVE, "Receiving failed: " + e.getMessage());
		}
	}

	@Override
	public void disconnect() throws ConnectException {
		try {
			// The null check makes disconnect before connect, or a second disconnect, do nothing.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			throw new ConnectException(ERR_DISCONNECT, "Disconnecting failed: " + e.getMessage());
		}
	}
}
