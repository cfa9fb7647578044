/*
 * Runs one request-response exchange over a plain socket, an SSL socket or HTTP POST, chosen on
 * each call from stored CommuParams or, when none are set, from commu.xml read through the given
 * Context. dataCommu picks the transport and starts a worker thread that reports progress to the
 * CommuListener as status codes and failures as error codes. The listener, connections, worker
 * thread and last response are instance fields, so each call replaces those of the call before.
 * ContinueRecv and ForceStopThread act on the running worker from outside.
 */
package com.tormerix.commu;

import android.content.Context;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.DataProcessListener;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.log.LogUtil;

/**
 * <PRE>
 * 通信协议类 Class Description
 *      使用单例模式
 *		使用getInstence()获取类实例
 * </PRE>
 */
public class Commu {

	private static Commu instance = null;

	private CommuListener listener = null;
	private Connection socket = null;
	private SSLConnection SSLsocket = null;
	private HttpPostCommu httpPostCommu = null;
	private Thread threadComm = null;// 通信线程
	/**
	 * 999 matches no case, so it leads to error 10 unless params or commu.xml supply a type.
	 */
	private int commuType = 999;// 通信类型
	private byte[] resp = null;
	// 通信参数
	private CommuParams commuparams = null;
	private DataProcessListener processListener = null;
	private boolean ifSSL = false;

	private boolean ifContinueRecv = false; // 是否继续接收

	public Commu() {
		super();
	}

	/**
	 * 获取通信类实例
	 * 
	 * @return 通信类实例
	 */
	public static Commu getInstence() {
		if (instance == null) {
			instance = new Commu();
		}
		return instance;
	}

	/**
	 * 设置参数
	 * 
	 * @param params
	 *            参数
	 */
	public void setCommuParams(CommuParams params) {
		commuparams = params;
		if (commuparams != null) {
			int type = commuparams.getType();
			String ip = commuparams.getIp();
			int port = commuparams.getPort();
			int timeout = commuparams.getTimeout();
			LogUtil.si(Commu.class, "setCommuParams : " + "type = " + type
					+ " " + "ip = " + ip + " " + "port = " + port + " "
					+ "timeout = " + timeout);
		}
	}

	public void setDataProcessListener(DataProcessListener processListener) {
		this.processListener = processListener;
	}

	/**
	 * 获取数据处理回调
	 * 
	 * @return 数据处理回调
	 */
	public DataProcessListener getDataProcessListener() {
		return processListener;
	}

	/**
	 * 步骤调用
	 * 
	 * @param ctx
	 *            上下文，未设置参数时用于读取commu.xml
	 * @param senddata
	 *            发送的数据
	 * @param listener
	 *            结果的回调
	 */
	synchronized public void dataCommu(Context ctx, final byte[] senddata,
			CommuListener listener) {

		// Every result goes through the listener, and without params the Context is the only way
		// to reach commu.xml.
		if (listener == null || (commuparams == null && ctx == null)) {
			LogUtil.se(this.getClass(),
					("未设置回调监听或者没有办法获取到通讯参数，无法继续"));
			LogUtil.se(this.getClass(),
					"not set the callback listener or there is no way to get the communication parameters,can't continue.");
			return;
		}
		this.listener = listener;

		if (threadComm != null) {
			if (threadComm.isAlive()) {
				// 线程存活
			}
		}

		if (commuparams == null) {
			LogUtil.si(Commu.class, ("参数为空，读取xml文件"));
			LogUtil.si(Commu.class,
					"The parameter is empty, and program is reading the XML file.");
			// If reading commu.xml throws, the error is reported, but commuType and ifSSL keep
			// their previous values (999 and false on a first call) and the switch below still
			// runs on them.
			try {
				String commuString = new XMLmanager().getNodeString(ctx,
						"commu.xml", "type");
				commuType = new XMLmanager().getCommuType(commuString);
				LogUtil.si(Commu.class, "commuType = " + commuType);
				ifSSL = new XMLmanager().getNodeInt(ctx, "commu.xml", "ifSSL") > 0;
				LogUtil.si(Commu.class, "ifSSL = " + ifSSL);
			} catch (Exception e) {
				notifyErrorCode(10, e.getMessage());
			}
		} else {
			LogUtil.si(Commu.class, ("参数不为空，直接使用"));
			LogUtil.si(Commu.class, "the parameter not null");
			commuType = commuparams.getType();
			ifSSL = commuparams.getIfSSL();
			LogUtil.si(Commu.class, "commuType = " + commuType);
			LogUtil.si(Commu.class, "ifSSL = " + ifSSL);
		}

		// 0 selects a plain or SSL socket by ifSSL, 1 selects HTTP POST, and every other value
		// reports error 10.
		switch (commuType) {

		case 0:// socket
			if (!ifSSL) {
				LogUtil.si(Commu.class, ("socket通讯"));
				LogUtil.si(Commu.class, "The socket communication");
				socket = new SocketConnection();
				try {
					// Status 0 marks initialisation; the worker then reports 1 before connect, 2
					// before send, 3 before receive and 4 with each received block.
					notifyStatus(0, null);
					socket.init(ctx, commuparams);
				} catch (InitException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				}

				dataCommuSocket(senddata);
			} else {
				LogUtil.si(Commu.class, ("SSL socket通讯"));
				LogUtil.si(Commu.class, "SSL socket communication");
				SSLsocket = new SSLSocketConnection();
				try {
					notifyStatus(0, null);
					SSLsocket.init(ctx, commuparams);
				} catch (InitException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				}
				dataCommuSocketSSL(senddata);
			}
			break;
		case 1:// HTTP POST
			httpPostCommu = new HttpPostCommu();
			// Only stored params carry the URL and form fields, so when settings came from
			// commu.xml this branch always reports error 2.
			if( commuparams == null || commuparams.getURL() == null || commuparams.getHttpParams() == null
					|| commuparams.getHttpCommuParams() == null ){
				// The error is reported and dataCommuHttpPost is not run.
				notifyErrorCode(2,"The URL or http parameter hasn't been set. ");
				break;
			}
			dataCommuHttpPost();
			break;
		case 2:
		case 3:
		case 4:
			notifyErrorCode(10, "Communication types are not supported.");// 不识别通讯方式
			break;
		default:
			notifyErrorCode(10, "Communication types are not supported.");// 无通讯参数
		}
	}

	/**
	 * 普通数据通信
	 * 
	 * @param senddata
	 *            发送的数据
	 */
	private void dataCommuSocket(final byte[] senddata) {
		// Callbacks from here on arrive on this worker thread, and disconnect in finally runs
		// whether connect, send or receive failed.
		threadComm = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					notifyStatus(1, null);
					socket.connect();

					notifyStatus(2, null);
					socket.send(senddata);

					notifyStatus(3, null);
					Recv();
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				} finally {
					try {
						socket.disconnect();
					} catch (ConnectException e) {
						notifyErrorCode(e.getErrorCode(), e.getMessage());
					}
				}
			}
		});
		threadComm.start();
	}

	/**
	 * 接收
	 * 
	 * @throws ConnectException
	 */
	private void Recv() throws ConnectException {

		// resp holds only the latest block. A ContinueRecv call, even one made inside the
		// OnStatus(4) callback, makes this read one more block; the flag is cleared before that
		// read, so each call grants exactly one extra read.
		resp = socket.receive();
		notifyStatus(4, resp);
		if (ifContinueRecv) {
			ifContinueRecv = false;
			Recv();
		}
	}

	/**
	 * SSL数据通信
	 * 
	 * @param senddata
	 *            发送的数据
	 */
	private void dataCommuSocketSSL(final byte[] senddata) {
		threadComm = new Thread(new Runnable() {

			@Override
			public void run() {// 子线程运行run方法
				try {
					notifyStatus(1, null);
					SSLsocket.connect();
					notifyStatus(2, null);
					SSLsocket.send(senddata);
					notifyStatus(3, null);
					RecvSSL();
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(), e.getMessage());
				} finally {
					try {
						SSLsocket.disconnect();
					} catch (ConnectException e) {
						notifyErrorCode(e.getErrorCode(), e.getMessage());
					}
				}
			}
		});
		threadComm.start();
	}

	/**
	 * 接收
	 * 
	 * @throws ConnectException
	 */
	private void RecvSSL() throws ConnectException {

		// Same one-extra-read rule as Recv, on the SSL connection.
		resp = SSLsocket.receive();
		notifyStatus(4, resp);
		if (ifContinueRecv) {
			ifContinueRecv = false;
			RecvSSL();
		}
	}

	/**
	 * Http Post通信
	 */
	private void dataCommuHttpPost() {
		threadComm = new Thread(new Runnable() {

			@Override
			public void run() {
				// HttpPostCommu reports straight to the listener, so this path sends no status 0
				// to 3.
				httpPostCommu.dataCommu(commuparams, listener);
			}
		});
		threadComm.start();
	}

	/**
	 * 回调过程状态
	 * 
	 * @param status
	 *            过程状态
	 * @param data
	 *            数据
	 */
	synchronized private void notifyStatus(int status, byte[] data) {
		// Both notify methods and dataCommu lock this instance, so a worker callback waits while
		// dataCommu holds the lock and callbacks never overlap.
		if (listener != null) {
			listener.OnStatus(status, data);
		}
	}

	/**
	 * 回调错误码
	 * 
	 * @param errorCode
	 *            错误码
	 * @param message
	 *            错误信息
	 */
	synchronized private void notifyErrorCode(int errorCode, String message) {
		if (listener != null) {
			listener.OnError(errorCode, message);
		}
	}

	/**
	 * 终止线程 慎用
	 */
	@SuppressWarnings("deprecation")
	public void ForceStopThread() {
		if (threadComm != null) {
			if (threadComm.isAlive()) {
				// Interrupting only signals the thread; a blocking call may keep running until it
				// returns, and the connection is closed by the thread's own finally block.
				threadComm.interrupt();
				// Clearing the reference lets the next dataCommu start a fresh worker, while the
				// interrupted one may still call the current listener.
				threadComm = null;
			}
		}
	}

	/**
	 * 是否继续接收（可以不断接收）
	 */
	public void ContinueRecv(){
		// Set after the worker has checked the flag, it carries over and grants an extra read in
		// the next exchange instead.
		ifContinueRecv = true;
	}
}
