/*
 * Listener contract for print progress: start, finish, or error with code and message.
 */
package com.tormerix.aidl;

public abstract interface OnPrinterListener
{
  public abstract void onError(int errorCode, String message);
  
  public abstract void onFinish();
  
  public abstract void onStart();
}
