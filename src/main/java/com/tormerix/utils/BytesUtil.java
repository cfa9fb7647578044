package com.tormerix.utils;

/** Byte conversions of numbers. */
public class BytesUtil {

	/** Big-endian bytes of s: 0x9F02 gives 9F 02. */
	public static byte[] shortToBytes(short s) {
		// Keeps the 16 bits as they are, so a short that is negative as a number gives its plain
		// bytes.
		return new byte[] { (byte) (s >> 8), (byte) s };
	}
}
