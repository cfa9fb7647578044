package com.tormerix.printService;

import android.graphics.Bitmap;

/**
 * 一条待处理的打印数据：文字或图片，及其打印参数
 * One queued item: a String or a Bitmap, with its print parameters.
 */
public class PrintDataBean {
	/**
	 * Typed Object, so readers must test it with instanceof to tell a String from a Bitmap.
	 */
	private Object data;
	private PrintParams params;

	public PrintDataBean(String text, PrintParams params) {
		this.data = text;
		this.params = params;
	}

	public PrintDataBean(Bitmap bitmap, PrintParams params) {
		this.data = bitmap;
		this.params = params;
	}

	public Object getData() {
		return data;
	}

	public PrintParams getParams() {
		return params;
	}
}
