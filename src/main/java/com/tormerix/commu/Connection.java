package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;

/**
 * 与主机的一条连接 One connection to the host.
 * init的params为空时, 主机地址/端口/超时从commu.xml的ip/port/timeout读取。
 * With null params, the host's address, port and timeout (seconds) come from the ip, port and
 * timeout tags of assets/commu.xml.
 */
public interface Connection {

	/** 连接失败 connect failed */
	int ERR_CONNECT = 3;
	/** 发送失败 send failed */
	int ERR_SEND = 4;
	/** 接收失败或超时 receive failed or timed out */
	int ERR_RECEIVE = 5;
	/** 断开失败 disconnect failed */
	int ERR_DISCONNECT = 6;

	/**
	 * Must run before connect, because it sets the host, port and timeout.
	 */
	void init(Context ctx, CommuParams params) throws InitException;

	void connect() throws ConnectException;

	/**
	 * Writes to the connection that connect opened.
	 */
	void send(byte[] data) throws ConnectException;

	/**
	 * 接收主机应答, 直到主机关闭连接 Reads the host's reply up to the host closing the connection.
	 */
	byte[] receive() throws ConnectException;

	/**
	 * Ends the exchange; the reply needs the host to close its side first.
	 */
	void disconnect() throws ConnectException;
}
