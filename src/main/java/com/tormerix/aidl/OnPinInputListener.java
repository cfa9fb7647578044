package com.tormerix.aidl;

/**
 * PIN entry callbacks. onConfirm(data, false) carries the PIN block, onConfirm(null, true) a
 * bypassed PIN; onInput reports each key press and onPinpadShow the key layout shown.
 */
public abstract interface OnPinInputListener
{
  public abstract void onInput(int key, int x);

  /**
   * Check isNull first: when it is true the PIN was bypassed and data is null.
   */
  public abstract void onConfirm(byte[] data, boolean isNull);

  public abstract void onCancel();

  public abstract void onError(int code);

  /**
   * The layout of the keys being shown.
   */
  public abstract void onPinpadShow(byte[] keys);
}
