package com.tormerix.utils;

/** Byte helpers of the PIN pad's MAC code: XOR, hex and sub-arrays. */
public class PSAM {

	/** a XOR b byte by byte, as long as a; bytes of a beyond b stay as they are. */
	public static byte[] XOR(byte[] a, byte[] b) {
		// clone keeps the caller's a unchanged. The loop stops at the shorter array, so a shorter
		// b leaves a's tail as it is and extra bytes of b are ignored.
		byte[] out = a.clone();
		for (int i = 0; i < out.length && i < b.length; i++) {
			out[i] ^= b[i];
		}
		return out;
	}

	/** Upper-case hex of b. */
	public static String bytes2HexString(byte[] b) {
		return b == null ? null : BCDHelper.bcdToString(b, 0, b.length);
	}

	/** Bytes of a hex string (an odd length gets a '0' in front). */
	public static byte[] hexString2Bytes(String hex) {
		return BCDHelper.StrToBCD(hex);
	}

	/** The bytes of b from index from up to, not including, index to. */
	public static byte[] subByte(byte[] b, int from, int to) {
		return java.util.Arrays.copyOfRange(b, from, to);
	}
}
