package com.tormerix.printService;

/**
 * 打印队列的一次取数结果
 * One poll of the print stack: status 0 not ready, 1 a full chunk, 2 the last chunk; and its rows.
 */
public class PrintStatusBean {
	public static final int STATUS_PRE = 0;
	public static final int STATUS_DATA = 1;
	public static final int STATUS_FINISH = 2;

	/**
	 * No rule ties status to data here; any pairing is up to the code that builds it.
	 */
	private byte[] data;
	private int status;

	public PrintStatusBean(byte[] data, int status) {
		this.data = data;
		this.status = status;
	}

	public byte[] getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}
}
