package com.tormerix.utils;

/** Null-safe string checks. */
public class StringUtils {

	/** True for null, "" or whitespace only. */
	public static boolean isBlank(String s) {
		// trim removes only characters up to U+0020, so a text of non-breaking spaces is not
		// blank.
		return s == null || s.trim().isEmpty();
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
