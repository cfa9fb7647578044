package com.tormerix.commu.define;

/**
 * 一个请求参数(键值对) One request parameter, a key and its value.
 */
public class paramsBean {

	private String key;
	private String value;

	/**
	 * Key and value are kept as given, unchecked; either may be null.
	 */
	public paramsBean(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String GetKey() {
		return key;
	}

	public String GetValue() {
		return value;
	}
}
