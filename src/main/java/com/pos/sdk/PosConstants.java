package com.pos.sdk;

/**
 * Build-wide switches of the SDK.
 */
public class PosConstants {
    /**
     * Turns on the managers' debug logging (listener registration and event dispatch).
     */
    public static final boolean DEBUG = false;
}
