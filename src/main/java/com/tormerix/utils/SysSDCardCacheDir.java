package com.tormerix.utils;

import android.os.Environment;

import java.io.File;

/** Folders on the shared storage. */
public class SysSDCardCacheDir {

	/**
	 * The folder for exception logs, com.android.cuppos_aidl/log on the shared storage, made if
	 * missing; null when it cannot be had.
	 */
	public static File getLogDir() {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "com.android.cuppos_aidl/log");
			// An existing folder is returned without calling mkdirs. A plain file with that name
			// makes both tests fail and gives null.
			if (dir.isDirectory() || dir.mkdirs()) {
				return dir;
			}
		} catch (Throwable t) {
			// no storage
		}
		return null;
	}
}
