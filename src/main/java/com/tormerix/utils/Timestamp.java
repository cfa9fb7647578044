package com.tormerix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Time stamps for file names. */
public class Timestamp {

	/** The current local time as yyyyMMddHHmmssSSS, e.g. "20240131235959123". */
	public static String GetTimesTamp() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
		// the digits ASCII.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
}
