package com.tormerix.utils;

/**
 * Reads the fields of track 2 given as ASCII ("6222021234567890=25121010000000000000", the
 * separator '=' or 'D'): PAN, expiry date (YYMM) and service code, and masks PANs for display.
 */
public class DoCardInfoHelper {

	private static int separator(byte[] track2, int len) {
		int n = Math.min(len, track2.length);
		for (int i = 0; i < n; i++) {
			// 'D' matches a track read back from packed digits, where '=' was stored as the nibble
			// D.
			if (track2[i] == '=' || track2[i] == 'D' || track2[i] == 'd') {
				return i;
			}
		}
		return -1;
	}

	/** The PAN: the characters before the separator, or all len when there is none. */
	public static String GetCardNumber(byte[] track2, int len) {
		if (track2 == null) {
			return null;
		}
		int sep = separator(track2, len);
		// With no separator, everything up to len is taken as the PAN.
		int end = sep >= 0 ? sep : Math.min(len, track2.length);
		// Drops the F that pads an odd-length PAN read from packed digits.
		return AppUtil.removeTailF(new String(track2, 0, end));
	}

	/** The four characters after the separator (YYMM), or null when the track is too short. */
	public static String getMagCardExtDate(byte[] track2) {
		return field(track2, 0, 4);
	}

	/** The three characters after the expiry date, or null when the track is too short. */
	public static String getMagCardServerCode(byte[] track2) {
		return field(track2, 4, 3);
	}

	private static String field(byte[] track2, int skip, int n) {
		if (track2 == null) {
			return null;
		}
		// Expiry and service code search the whole array; they take no len.
		int sep = separator(track2, track2.length);
		int start = sep + 1 + skip;
		// Null when there is no separator, or too few characters follow it: "...=2512" has an
		// expiry but no service code.
		if (sep < 0 || start + n > track2.length) {
			return null;
		}
		return new String(track2, start, n);
	}

	/**
	 * With mask, the PAN with all but its first six and last four digits as '*'
	 * ("6222021234567890" gives "622202******7890"); PANs of ten digits or less, and mask false,
	 * leave it as it is.
	 */
	public static String formatCardNum(String pan, boolean mask) {
		// At ten digits or fewer, the first six and last four would leave nothing to hide.
		if (pan == null || !mask || pan.length() <= 10) {
			return pan;
		}
		StringBuilder sb = new StringBuilder(pan.substring(0, 6));
		for (int i = 6; i < pan.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}
}
