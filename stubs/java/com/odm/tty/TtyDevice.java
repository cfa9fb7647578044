package com.odm.tty;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the terminal's serial device (/dev/ttyGS0, /dev/ttyGS1), which the machine
 * lacks. It works over a plain file: the one named by the system property "odm.tty.file" when
 * the run sets it, else the device path itself. Bytes written are appended at the end of the
 * file and ttyRead hands them back in order, so what a run writes can be read back (loopback),
 * and what another program appends to the file is read as received data. The line settings of
 * ttyInit/ttyUsbInit are accepted and not applied. Only the members SerialPortBinder calls.
 */
public class TtyDevice {
	private final String devPath;
	private RandomAccessFile file;
	private long readPos;

	public TtyDevice(String devPath) {
		this.devPath = devPath;
	}

	/** @return 0 when opened, -1 when the file can't be opened */
	public int ttyOpen(int flags) {
		try {
			file = new RandomAccessFile(System.getProperty("odm.tty.file", devPath), "rw");
			readPos = file.length();
			return 0;
		} catch (IOException e) {
			file = null;
			return -1;
		}
	}

	public boolean isOpened() {
		return file != null;
	}

	public int ttyUsbInit(boolean usb) {
		return isOpened() ? 0 : -1;
	}

	public int ttyInit(int baudRate, byte dataBits, byte parity, byte stopBits) {
		return isOpened() && baudRate > 0 ? 0 : -1;
	}

	public int ttyClose() {
		if (file == null) return -1;
		try {
			file.close();
		} catch (IOException e) {
			return -1;
		} finally {
			file = null;
		}
		return 0;
	}

	/** @return bytes written, -1 on error */
	public int ttyWrite(byte[] data) {
		if (file == null || data == null) return -1;
		try {
			file.seek(file.length());
			file.write(data);
			return data.length;
		} catch (IOException e) {
			return -1;
		}
	}

	/** @return bytes read, 0 when none is waiting, -1 on error */
	public int ttyRead(byte[] buf) {
		if (file == null) return -1;
		try {
			file.seek(readPos);
			int n = file.read(buf);
			if (n <= 0) return 0;
			readPos += n;
			return n;
		} catch (IOException e) {
			return -1;
		}
	}
}
