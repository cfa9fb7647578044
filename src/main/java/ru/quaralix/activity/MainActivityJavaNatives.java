package ru.quaralix.activity;

/**
 * Each method is implemented in a native library, which must be loaded before any call. Otherwise
 * the call throws UnsatisfiedLinkError. Names and parameter types must match the native symbols,
 * so renaming or moving this class breaks the binding.
 */
class MainActivityJavaNatives {

    // functions exported by our native library
    // notify Activity state change to native libraries
    public static native void activityResumedState();

    public static native void activityPausedState();

    // send SdCard path to native code
    public static native void sendSdCardPath(String path);

    // pass a log message to native code
    public static native void sendLogMessage(String message);

    // send barcode scan result
    public static native void sendBarcodeResult(String str);

    // send results of printer initialization
    public static native void sendPrinterInitResult(String result);

    // send name of embed service
    public static native void sendServiceVersionResult(String result);

    // send name of printer service
    public static native void sendPrinterVersion(String result);

    // send result of SDK service check
    public static native void sendCheckSdkServiceInstalledResult(String result);

}
