package com.tormerix.commu.define;

/**
 * 通信结果回调 Communication callback
 * 状态码见CommuStatus: 0 初始化, 1 连接, 2 发送, 3 接收, 4 数据到达(data为应答)
 * Status codes as in CommuStatus: 0 init, 1 connect, 2 send, 3 receive, 4 reply data arrived.
 */
public interface CommuListener {

	/**
	 * 过程状态 Progress of one exchange; data is the reply for status 4, else null.
	 */
	void OnStatus(int status, byte[] data);

	/**
	 * 错误 Error with its code and message.
	 */
	void OnError(int code, String msg);
}
