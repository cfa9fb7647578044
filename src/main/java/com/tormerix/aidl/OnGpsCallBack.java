/*
 * Callback contract reporting either an error message or a GpsSource result.
 */
package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

public abstract interface OnGpsCallBack
{
  public abstract void onError(String message);
  
  public abstract void onGetGps(GpsSource gpsSource);
}
