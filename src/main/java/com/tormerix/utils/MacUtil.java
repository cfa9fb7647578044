package com.tormerix.utils;

/** Helpers of the CBC and MAC computations done in the PIN pad. */
public class MacUtil {

	/**
	 * A copy of data whose first n bytes are XORed with iv: the chaining of the first block with
	 * the initial vector, before an encryption with a zero vector (or after a decryption).
	 */
	public static byte[] XorBcd(byte[] data, byte[] iv, int n) {
		byte[] out = data.clone();
		// Stops at the shortest of n, data and iv; the caller's data is left unchanged.
		for (int i = 0; i < n && i < out.length && i < iv.length; i++) {
			out[i] ^= iv[i];
		}
		return out;
	}
}
