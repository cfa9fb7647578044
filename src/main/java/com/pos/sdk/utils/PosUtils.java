package com.pos.sdk.utils;

import com.pos.sdk.PosLog;

/**
 * Conversions and helpers shared by the SDK's classes.
 */
public class PosUtils {
    private static final String TAG = "PosUtils";
    public static final String SDK_VERSION = "1.0.0";

    /**
     * Logs the SDK version a manager was built with, once per caller.
     */
    public static void checkVersion(String caller) {
        // Only logs; nothing is compared or rejected.
        PosLog.d(TAG, caller + ": sdk version " + SDK_VERSION);
    }

    /**
     * Upper-case hex, two digits a byte; null for a null array.
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking keeps each byte in 0..255, so every byte prints as exactly two digits, for
            // example -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] intToBytesLe(int value) {
        // Little-endian: 0x12345678 becomes 78 56 34 12.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Reads only the first 2 bytes, most significant first. A shorter array throws.
     */
    public static short bytesToShortBe(byte[] data) {
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    /**
     * Reads only the first 4 bytes, big-endian. A shorter array throws.
     */
    public static int bytesToIntBe(byte[] data) {
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static void delayms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The sleep may end early. The interrupt flag is set again so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
