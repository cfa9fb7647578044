package com.tormerix.verify;

import com.tormerix.log.LogUtil;

/**
 * Usage record of the terminal's devices. Its callers only report what is printed (pixel rows),
 * scanned or read (magnetic, contact, contactless card); the plainest reading is a meter, so each
 * report adds to a counter that init() resets and is logged. Nothing here refuses an operation.
 */
public class DataVerify {
	private static DataVerify instance;

	/**
	 * A long, so the summed pixel rows of many jobs do not wrap at int range.
	 */
	private long printHeight;
	private int scanCount;
	private int magCount;
	private int iccCount;
	private int piccCount;

	private DataVerify() {
	}

	public static synchronized DataVerify getInstance() {
		if (instance == null) {
			instance = new DataVerify();
		}
		return instance;
	}

	/**
	 * Counters keep accumulating across jobs and only this method resets them. Every method is
	 * synchronized on the one instance, so reports from several threads are not lost.
	 */
	public synchronized void init() {
		printHeight = 0;
		scanCount = 0;
		magCount = 0;
		iccCount = 0;
		piccCount = 0;
	}

	/** @param pixelHeight rows of dots about to be printed */
	public synchronized void verifyPrint(int pixelHeight) {
		// A negative height is added as it is and lowers the total.
		printHeight += pixelHeight;
		LogUtil.si(getClass(), LogUtil.LOG_PRINT, "printed height " + printHeight);
	}

	public synchronized void verifyScan() {
		scanCount++;
		LogUtil.si(getClass(), "scans " + scanCount);
	}

	public synchronized void verifyMag() {
		magCount++;
		LogUtil.si(getClass(), LogUtil.LOG_CARDS, "magnetic card reads " + magCount);
	}

	public synchronized void verifyIcc() {
		iccCount++;
		LogUtil.si(getClass(), LogUtil.LOG_CARDS, "contact card reads " + iccCount);
	}

	public synchronized void verifyPicc() {
		piccCount++;
		LogUtil.si(getClass(), LogUtil.LOG_CARDS, "contactless card reads " + piccCount);
	}
}
