package com.tormerix.printService;

/**
 * 一块点阵数据：每行48字节，line 为行数
 * One block of dot rows (48 bytes a row) and its row count.
 */
public class PrintStackBean {
	private byte[] data;
	/**
	 * Stored as given and never checked against data.length / 48.
	 */
	private int line;

	public PrintStackBean(byte[] data, int line) {
		this.data = data;
		this.line = line;
	}

	public byte[] getData() {
		return data;
	}

	public int getLine() {
		return line;
	}
}
