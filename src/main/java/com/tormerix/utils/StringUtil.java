package com.tormerix.utils;

/** Hex text of byte arrays and track/PAN padding. */
public class StringUtil {

	/** Upper-case hex of b; with blank, the bytes are separated by single spaces. */
	public static String toHexString(byte[] b, boolean blank) {
		// A null array gives null in both overloads instead of an exception. With blank, the bytes
		// 0x0A 0x1B read "0A 1B".
		if (b == null) {
			return null;
		}
		return blank ? BCDHelper.hex2DebugHexString(b, b.length) : BCDHelper.bcdToString(b, 0, b.length);
	}

	/** Upper-case hex of b, no separators. */
	public static String toHexString(byte[] b) {
		return toHexString(b, false);
	}

	/** Drops the 'F' padding at the end of a track or PAN. */
	public static String trimF(String s) {
		return AppUtil.removeTailF(s);
	}
}
