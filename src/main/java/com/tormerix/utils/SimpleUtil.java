package com.tormerix.utils;

/** Small checks used by the ISO 8583 packer. */
public class SimpleUtil {

	/** True when s is one or more decimal digits (a field number such as "55"). */
	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only ASCII 0 to 9 count, so a sign, a space or a full-width digit gives false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
