package com.tormerix.utils;

/**
 * Encodings of the ISO 8583 packer: bit strings, hex, decimal BCD lengths and padding.
 */
public class EncodeUtil {

	/** Bit string of b, eight '0'/'1' characters a byte, most significant bit first. */
	public static String binary(byte[] b) {
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(b.length * 8);
		for (byte x : b) {
			for (int i = 7; i >= 0; i--) {
				// The high bit comes first: 0xA0 gives "10100000".
				sb.append(((x >> i) & 1) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/** Bytes of a bit string; a last group shorter than eight bits is filled with 0 bits on the right. */
	public static byte[] binary(String bits) {
		if (bits == null) {
			return null;
		}
		byte[] out = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			// Any character other than '1' counts as 0.
			if (bits.charAt(i) == '1') {
				out[i / 8] |= (byte) (0x80 >> (i % 8));
			}
		}
		return out;
	}

	/** Upper-case hex of b; null for null. */
	public static String hex(byte[] b) {
		return b == null ? null : BCDHelper.bcdToString(b, 0, b.length);
	}

	/** value as decimal BCD in nBytes bytes, right-aligned: bcd(123, 2) gives 01 23. */
	public static byte[] bcd(int value, int nBytes) {
		byte[] out = new byte[nBytes];
		int v = value;
		// Fills from the last byte, two digits a byte, and drops the digits that don't fit:
		// bcd(12345, 2) gives 23 45.
		for (int i = nBytes - 1; i >= 0; i--) {
			int lo = v % 10;
			v /= 10;
			int hi = v % 10;
			v /= 10;
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/** value with fill put count times in front; a count of 0 or less leaves it as it is. */
	public static String addBlankLeft(String value, int count, String fill) {
		StringBuilder sb = new StringBuilder();
		// count is the number of copies, not the final length: addBlankLeft("7", 3, "0") gives
		// "0007".
		for (int i = 0; i < count; i++) {
			sb.append(fill);
		}
		return sb.append(value).toString();
	}

	/** value with fill put count times behind; a count of 0 or less leaves it as it is. */
	public static String addBlankRight(String value, int count, String fill) {
		StringBuilder sb = new StringBuilder(value);
		for (int i = 0; i < count; i++) {
			sb.append(fill);
		}
		return sb.toString();
	}
}
