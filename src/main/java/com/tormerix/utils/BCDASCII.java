package com.tormerix.utils;

/**
 * Conversions between ASCII hex digits and packed nibbles. rightAlign says where an odd count of
 * digits sits: true puts a 0 nibble in front (right-aligned, "123" gives 01 23), false puts it
 * behind (left-aligned, "123" gives 12 30).
 */
public class BCDASCII {

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	/** Packs len ASCII digits of ascii from off into bcd from bcdOff ((len + 1) / 2 bytes). */
	public static void fromASCIIToBCD(byte[] ascii, int off, int len, byte[] bcd, int bcdOff,
			boolean rightAlign) {
		// With rightAlign, an odd count starts at nibble 1, so the first high nibble stays 0.
		int pad = (rightAlign && len % 2 == 1) ? 1 : 0;
		int nBytes = (len + 1) / 2;
		// The target bytes are cleared first because digits are ORed in, and leftover bits would
		// mix with them.
		for (int i = 0; i < nBytes; i++) {
			bcd[bcdOff + i] = 0;
		}
		for (int i = 0; i < len; i++) {
			int pos = i + pad;
			// nibble maps '=' to D, so a track-2 separator packs as D.
			int v = BCDHelper.nibble((char) (ascii[off + i] & 0xFF));
			if ((pos & 1) == 0) {
				bcd[bcdOff + pos / 2] |= (byte) (v << 4);
			} else {
				bcd[bcdOff + pos / 2] |= (byte) v;
			}
		}
	}

	public static byte[] fromASCIIToBCD(byte[] ascii, int off, int len, boolean rightAlign) {
		byte[] bcd = new byte[(len + 1) / 2];
		fromASCIIToBCD(ascii, off, len, bcd, 0, rightAlign);
		return bcd;
	}

	public static byte[] fromASCIIToBCD(String ascii, int off, int len, boolean rightAlign) {
		// Uses getBytes with the platform charset; hex digits have the same bytes in every
		// ASCII-based charset.
		return fromASCIIToBCD(ascii.getBytes(), off, len, rightAlign);
	}

	/**
	 * Writes nChars upper-case ASCII hex digits of bcd from off into ascii from asciiOff; with
	 * rightAlign and an odd count the first (padding) nibble is skipped.
	 */
	public static void fromBCDToASCII(byte[] bcd, int off, byte[] ascii, int asciiOff, int nChars,
			boolean rightAlign) {
		// This mirrors the packing: "123" packed right-aligned is 01 23, and skipping nibble 0
		// gives "123" back.
		int skip = (rightAlign && nChars % 2 == 1) ? 1 : 0;
		for (int i = 0; i < nChars; i++) {
			int pos = i + skip;
			int b = bcd[off + pos / 2];
			int v = (pos & 1) == 0 ? (b >> 4) & 0x0F : b & 0x0F;
			ascii[asciiOff + i] = HEX[v];
		}
	}

	/** nChars ASCII hex digits of bcd from off; null for a null array. */
	public static byte[] fromBCDToASCII(byte[] bcd, int off, int nChars, boolean rightAlign) {
		if (bcd == null) {
			return null;
		}
		byte[] ascii = new byte[nChars];
		fromBCDToASCII(bcd, off, ascii, 0, nChars, rightAlign);
		return ascii;
	}

	/** Upper-case hex of the first len bytes. */
	public static String bytesToHexString(byte[] b, int len) {
		return BCDHelper.bcdToString(b, 0, len);
	}
}
