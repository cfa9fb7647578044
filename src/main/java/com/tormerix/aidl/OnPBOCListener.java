/*
 * Declares the callbacks through which an EMV transaction reports its progress to the app and asks
 * it for input: the amount, an application from a list, a PIN, a signature, and confirmation of
 * card and certificate data. Every method declares RemoteException, so an implementation may raise
 * it back to whatever delivers the callback.
 */
package com.tormerix.aidl;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/**
 * Callbacks of an EMV (PBOC) transaction, delivered by PbocCallbackHandler. The Intent extras are
 * read with the define wrappers (OutputCardInfoData, OutputPBOCResult, ...).
 */
public abstract interface OnPBOCListener
{
  /**
   * onlinePin separates a PIN for online verification from an offline one; nIndex is passed
   * through as given.
   */
  public abstract void onRequestInputPIN(boolean onlinePin, int nIndex) throws RemoteException;

  public abstract void onStartPBOC() throws RemoteException;

  public abstract void onRequestAmount() throws RemoteException;

  /**
   * appList holds the candidate applications for the app to choose from.
   */
  public abstract void onSelectApplication(List<String> appList) throws RemoteException;

  public abstract void onFindingCard(int cardType, Intent intent) throws RemoteException;

  public abstract void onConfirmCardInfo(Intent info) throws RemoteException;

  public abstract void onTransactionResult(int status, Intent intent) throws RemoteException;

  public abstract void onError(Intent intent) throws RemoteException;

  public abstract void onFindSelectAid(String aid) throws RemoteException;

  public abstract void onContactlessCardType(int cardType) throws RemoteException;

  public abstract void onAARequestOnlineProcess(Intent intent) throws RemoteException;

  public abstract void onRequestSinature() throws RemoteException;

  public abstract void onRupayContactlessSecondTapCard() throws RemoteException;

  public abstract void onReadCardOfflineRecord(Intent offLineData) throws RemoteException;

  public abstract void onReadECBalance(Intent balance) throws RemoteException;

  public abstract void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;
}
