package com.tormerix.packet8583.model;

import java.util.List;

/**
 * 位图 Bitmap of an ISO 8583 message: field n is bit n-1, counted from the most significant bit
 * of the first byte.
 */
public class BitMap {

	private byte[] bits;

	/**
	 * @param bits 位数 number of bits
	 */
	public BitMap(int bits) {
		// Rounds up to whole bytes: 64 bits give 8 bytes, 65 give 9.
		this.bits = new byte[(bits + 7) / 8];
	}

	public BitMap(byte[] bytes) {
		// Copied, so later changes to the caller's array don't reach the map.
		this.bits = bytes.clone();
	}

	/**
	 * 置位 Sets the bit of each field id (id n is bit n-1) and returns the map's bytes; the map
	 * grows when an id lies beyond it.
	 */
	public byte[] addBits(List<Integer> ids) {
		for (int id : ids) {
			int index = id - 1;
			// Id 129 (index 128) needs byte 16, so a 16-byte map grows to 17 bytes and keeps its
			// old bits.
			if (index / 8 >= bits.length) {
				byte[] grown = new byte[index / 8 + 1];
				System.arraycopy(bits, 0, grown, 0, bits.length);
				bits = grown;
			}
			bits[index / 8] |= (byte) (0x80 >> (index % 8));
		}
		// A copy is returned, so a caller's changes don't alter the map.
		return bits.clone();
	}

	public static BitMap addBits(byte[] bytes) {
		return new BitMap(bytes);
	}

	/**
	 * @param index 从0开始的位号 zero-based bit number
	 * @return 1 when set, 0 when clear or beyond the map
	 */
	public int getBit(int index) {
		if (index < 0 || index / 8 >= bits.length) {
			return 0;
		}
		// Bit 0 is 0x80 of byte 0; bit 9 is 0x40 of byte 1.
		return (bits[index / 8] >> (7 - index % 8)) & 1;
	}
}
