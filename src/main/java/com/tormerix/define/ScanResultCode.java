/*
 * Holds scan result codes and open/close state codes, plus a mutable static field for the current
 * state.
 */
package com.tormerix.define;

public class ScanResultCode {
    public static final int code_success = 0;
    public static final int code_timeout = 1;
    public static final int code_repeat = 2;

    public static final int state_close = 0;
    public static final int state_open = 1;
    public static final int code_close = 9;
    public static int state_current;

}
