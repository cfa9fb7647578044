package com.tormerix.utils;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.tormerix.log.LogUtil;

import java.lang.reflect.Method;

/**
 * EMV helpers (BER-TLV build and parse, amounts, PAN padding), system properties and the
 * transaction start/end marks in the log.
 */
public class AppUtil {

	private static Method sGet;
	private static Method sSet;
	private static volatile boolean propsBroken = false;

	/**
	 * Appends tag, BER length and len bytes of val from valOff to dst at dstOff; the tag takes one
	 * byte when its high byte is 0. Returns the offset after the value.
	 */
	public static int TLVAppend(short tag, byte[] val, int valOff, byte[] dst, int dstOff, int len) {
		int p = dstOff;
		// A one-byte tag such as 0x5A writes 5A; 0x9F02 writes 9F 02.
		if ((tag & 0xFF00) != 0) {
			dst[p++] = (byte) ((tag >> 8) & 0xFF);
		}
		dst[p++] = (byte) (tag & 0xFF);
		// 0x7F gives 7F, 0x80 gives 81 80 and 0x1234 gives 82 12 34, so dst needs up to five
		// header bytes beyond len.
		if (len < 0x80) {
			dst[p++] = (byte) len;
		} else if (len < 0x100) {
			dst[p++] = (byte) 0x81;
			dst[p++] = (byte) len;
		} else {
			dst[p++] = (byte) 0x82;
			dst[p++] = (byte) (len >> 8);
			dst[p++] = (byte) len;
		}
		System.arraycopy(val, valOff, dst, p, len);
		return p + len;
	}

	/**
	 * Reads the BER-TLV at off: {tag, valueOffset, valueLength}, or null when the tag or length
	 * runs past the buffer or the length form is not 1 to 3 bytes. The value itself is not
	 * checked against the buffer.
	 */
	public static int[] TLVParse_new(byte[] b, int off) {
		if (b == null || off < 0 || off >= b.length) {
			return null;
		}
		int p = off;
		int tag = b[p++] & 0xFF;
		// Low five bits all set mean more tag bytes follow, each with bit 8 set while another
		// comes: 9F 26 reads as 0x9F26.
		if ((tag & 0x1F) == 0x1F) {
			int next;
			do {
				// At most four tag bytes, so the tag still fits in an int.
				if (p >= b.length || p - off >= 4) {
					return null;
				}
				next = b[p++] & 0xFF;
				tag = (tag << 8) | next;
			} while ((next & 0x80) != 0);
		}
		if (p >= b.length) {
			return null;
		}
		int len = b[p++] & 0xFF;
		// 81 C8 gives a length of 200; 82 01 00 gives 256.
		if (len > 0x80) {
			int n = len - 0x80;
			if (n > 2 || p + n > b.length) {
				return null;
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (b[p++] & 0xFF);
			}
		} else if (len == 0x80) {
			return null;
		}
		return new int[] { tag, p, len };
	}

	/** As TLVParse_new, for tags of at most two bytes, as shorts (0x9F06 becomes (short) 0x9F06). */
	public static short[] TLVParse(byte[] b, int off) {
		int[] r = TLVParse_new(b, off);
		// Three- and four-byte tags don't fit a short, so they give null. Tags from 0x8000 up come
		// back negative; mask them with 0xFFFF before comparing.
		if (r == null || (r[0] & ~0xFFFF) != 0) {
			return null;
		}
		return new short[] { (short) r[0], (short) r[1], (short) r[2] };
	}

	/** Big-endian bytes of s. */
	public static byte[] shortToByte2(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	/**
	 * The amount in minor units ("1000" = 10.00) as the 12 digits of EMV's numeric amount,
	 * "000000001000"; null or "" gives twelve zeros, longer input stays as it is.
	 */
	public static String transAmtFormat2(String amt) {
		if (amt == null || amt.trim().isEmpty()) {
			amt = "0";
		}
		// fillZeroLeft never cuts, so an amount longer than 12 digits comes back whole.
		return fillZeroLeft(amt.trim(), 12);
	}

	/** Drops the 'F' padding at the end of a PAN or track ("6222...1F" gives "6222...1"). */
	public static String removeTailF(String s) {
		if (s == null) {
			return null;
		}
		int n = s.length();
		// Only trailing F's go, so an all-F string gives "".
		while (n > 0 && (s.charAt(n - 1) == 'F' || s.charAt(n - 1) == 'f')) {
			n--;
		}
		return s.substring(0, n);
	}

	/** Pads s with '0' on the left up to len characters. */
	public static String fillZeroLeft(String s, int len) {
		StringBuilder sb = new StringBuilder();
		// Does nothing when s already has len characters or more.
		for (int i = s.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	/** Marks the start of a transaction in the log. */
	public static void TransStart() {
		LogUtil.si(AppUtil.class, "TransStart");
	}

	/** Marks the end of a transaction (any outcome) in the log. */
	public static void TransEnd() {
		LogUtil.si(AppUtil.class, "TransEnd");
	}

	/**
	 * The system property key, or def when it is unset or cannot be read. Never throws: LogUtil
	 * calls it on every log line, so it logs nothing itself.
	 */
	public static String getProp(String key, String def) {
		if (propsBroken || key == null) {
			return def;
		}
		try {
			// Looked up once and then reused; two threads may both do the lookup, and both get the
			// same method.
			if (sGet == null) {
				sGet = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			}
			String v = (String) sGet.invoke(null, key);
			// An empty value counts as unset, since SystemProperties.get returns "" for a missing
			// key.
			return (v == null || v.isEmpty()) ? def : v;
		} catch (Throwable t) {
			// no Android runtime (plain JVM): every later call answers def at once
			propsBroken = true;
			return def;
		}
	}

	/**
	 * Sets a system property; where the process may not set it directly, the terminal's
	 * accessory service does.
	 */
	public static void setProp(String key, String value) {
		try {
			if (sSet == null) {
				sSet = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
			}
			sSet.invoke(null, key, value);
			return;
		} catch (Throwable t) {
			LogUtil.si(AppUtil.class, "SystemProperties.set " + key + " failed: " + t);
		}
		// Reached only when the reflective set threw; this failure is logged too, so setProp never
		// throws.
		try {
			PosAccessoryManager.getDefault().setProperty(key, value);
		} catch (Throwable t) {
			LogUtil.si(AppUtil.class, "setProperty " + key + " failed: " + t);
		}
	}

	/**
	 * True when the SP firmware version is below 3.5.6, read from its first three numbers
	 * ("V3.5.5_2018" is below, "3.5.6" is not); an empty or unreadable version counts as below.
	 */
	public static boolean ifSpVersionDown356(String spVersion) {
		if (spVersion == null) {
			return true;
		}
		int[] v = new int[3];
		int n = 0;
		// Takes the first three runs of digits wherever they stand: "V3.5.5_2018" gives 3, 5 and
		// 5.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(spVersion);
		while (n < 3 && m.find()) {
			try {
				v[n++] = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				// Only a run of digits too long for an int gets here.
				return true;
			}
		}
		// Missing parts stay 0, so "3.6" compares as 3.6.0 and "3" as 3.0.0.
		if (n == 0) {
			return true;
		}
		int[] ref = { 3, 5, 6 };
		// The first part that differs decides; when all three are equal, the version is not below.
		for (int i = 0; i < 3; i++) {
			if (v[i] != ref[i]) {
				return v[i] < ref[i];
			}
		}
		return false;
	}
}
