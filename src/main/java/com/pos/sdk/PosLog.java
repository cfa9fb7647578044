package com.pos.sdk;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class PosLog {
    /**
     * These always log; PosConstants.DEBUG is not checked here.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
