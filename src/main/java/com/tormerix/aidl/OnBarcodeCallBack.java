package com.tormerix.aidl;

/**
 * Scan callbacks: onScanResult with the decoded text, or onFinish with a non-zero result code
 * and its message.
 */
public abstract interface OnBarcodeCallBack
{
  public abstract void onScanResult(String result);

  /**
   * Ends a scan that produced no onScanResult.
   */
  public abstract void onFinish(int code, String msg);
}
