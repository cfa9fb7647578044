package ru.quaralix.cachboxtouch;

/**
 * Implemented natively and bound by name and signature, so keep these declarations unchanged.
 */
class LemonBankHelperJavaNatives {
    
    // functions exported by our native library
    // notify native code that initialization finished
    public static native void initFinished( );
   
    // transfer finished event
	public static native void sendPayFinished(String cardno, String cardexp);
	
	// error on card read
	public static native void sendPayError(String what);
}
