package com.tormerix.utils;

/**
 * Packed hex ("BCD") conversions used by the EMV, PIN pad and ISO 8583 code: two hex digits a
 * byte, upper-case output. The com.bw.jni classes use this class too.
 */
public class BCDHelper {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Upper-case hex of len bytes from off, two characters a byte; null for a null array. */
	public static String bcdToString(byte[] b, int off, int len) {
		if (b == null) {
			return null;
		}
		// A len past the end is cut to the array, giving fewer characters instead of an exception.
		int end = Math.min(b.length, off + len);
		StringBuilder sb = new StringBuilder(Math.max(0, end - off) * 2);
		for (int i = off; i < end; i++) {
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex of the first len bytes for the logs, as pairs separated by single spaces ("9F 26 08");
	 * "" for a null array or a length of 0.
	 */
	public static String hex2DebugHexString(byte[] b, int len) {
		if (b == null) {
			return "";
		}
		// Cut the same way; a len of 0 or less gives "".
		int n = Math.min(len, b.length);
		StringBuilder sb = new StringBuilder(Math.max(0, n) * 3);
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Packs the first nChars hex characters of hex (upper or lower case); an odd count is padded
	 * with '0' on the left, so "123" gives 01 23.
	 */
	public static byte[] stringToBcd(String hex, int nChars) {
		if (hex == null) {
			return null;
		}
		// nChars beyond the string is cut to its length; a negative count gives an empty array.
		int n = Math.max(0, Math.min(nChars, hex.length()));
		int pad = n % 2;
		// New bytes are 0, so the pad nibble is 0 and the digits can be ORed in.
		byte[] out = new byte[(n + pad) / 2];
		for (int i = 0; i < n; i++) {
			int pos = i + pad;
			int v = nibble(hex.charAt(i));
			if ((pos & 1) == 0) {
				out[pos / 2] |= (byte) (v << 4);
			} else {
				out[pos / 2] |= (byte) v;
			}
		}
		return out;
	}

	/** Packs a whole hex string; an odd length is padded with '0' on the left ("5" gives 05). */
	public static byte[] StrToBCD(String hex) {
		if (hex == null) {
			return null;
		}
		return stringToBcd(hex, hex.length());
	}

	/** True when b holds the byte value. */
	public static boolean ifContain(byte[] b, byte value) {
		if (b == null) {
			return false;
		}
		for (byte x : b) {
			if (x == value) {
				return true;
			}
		}
		return false;
	}

	/** True when len bytes of a from aOff equal len bytes of b from bOff. */
	public static boolean memcmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		// A slice past either end compares unequal instead of throwing; len 0 compares equal.
		if (a == null || b == null || aOff + len > a.length || bOff + len > b.length) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i]) {
				return false;
			}
		}
		return true;
	}

	/** Sets the first len bytes of b to value. */
	public static void memset(byte[] b, byte value, int len) {
		// A len past the end is cut to the array; a negative len makes Arrays.fill throw
		// IllegalArgumentException.
		java.util.Arrays.fill(b, 0, Math.min(len, b.length), value);
	}

	/** A copy of b without its trailing 0x00 bytes. */
	public static byte[] trim(byte[] b) {
		if (b == null) {
			return null;
		}
		int n = b.length;
		// Zeros inside the data stay; an all-zero array gives an empty one.
		while (n > 0 && b[n - 1] == 0) {
			n--;
		}
		return java.util.Arrays.copyOf(b, n);
	}

	/** Value of one hex digit; other characters keep their low four bits ('=' gives D). */
	static int nibble(char c) {
		int v = Character.digit(c, 16);
		// Characters that are not hex digits don't throw: 'G' gives 7.
		return v >= 0 ? v : (c - '0') & 0x0F;
	}
}
