package com.tormerix.interfaces;

/**
 * Called once ServiceManager.forceinit has rebuilt the binders.
 */
public abstract interface OnInitListener
{
  /**
   * Takes no arguments; success is the only outcome this listener hears of.
   */
  public abstract void onSucc();
}
