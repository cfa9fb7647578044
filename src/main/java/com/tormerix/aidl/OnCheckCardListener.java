package com.tormerix.aidl;

import android.content.Intent;

/**
 * Card search callbacks: onFindingCard with the card type (258 magnetic, 259 contact chip,
 * 260 contactless, 261 M1) and its data, or onError with "state" and "code" extras.
 */
public abstract interface OnCheckCardListener
{
  /**
   * The card type tells which card data the intent holds.
   */
  public abstract void onFindingCard(int cardType, Intent intent);

  /**
   * Failures arrive only here, never through onFindingCard.
   */
  public abstract void onError(Intent intent);
}
