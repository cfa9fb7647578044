/*
 * Forwards card-transaction events, named by the int codes 0 to 15 declared here, to the one
 * OnPBOCListener held by a lazily created shared instance. initCallBack must store the listener
 * first. Until then every notify call logs an error and drops the event, and an out-of-range code
 * is also logged and dropped. The notifyResult overloads call the listener on a new thread per
 * event. The notifyResultSynchronized overloads call it on the caller's thread. Both paths cast
 * the two Object arguments to each listener method's types and swallow any exception, so a
 * mismatched argument fails without a trace.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;

public class PbocCallbackHandler {

    /**
     * Created on the first getInstence call and then reused, so every caller shares one listener.
     */
    private static PbocCallbackHandler instence;
    /**
     * These codes are also the switch cases. Both notify methods accept only 0 to 15, so any code
     * added above 15 also needs that bound raised in both places.
     */
    public static final int onError = 0;
    public static final int onFindingCard = 1;
    public static final int onStartPBOC = 2;
    public static final int onSelectApplication = 3;
    public static final int onConfirmCertInfo = 4;
    public static final int onConfirmCardInfo = 5;
    public static final int onRequestInputPIN = 6;
    public static final int onAARequestOnlineProcess = 7;
    public static final int onTransactionResult = 8;
    public static final int onRequestAmount = 9;
    public static final int onReadECBalance = 10;
    public static final int onReadCardOfflineRecord = 11;
    public static final int onRequestSinature = 12;
    public static final int onContactlessCardType = 13;
    public static final int onFindSelectAid = 14;
    public static final int onRuPayContactlessTapCard = 15;

    public static PbocCallbackHandler getInstence(){
        if (instence == null){
            instence = new PbocCallbackHandler();
        }
        return instence;
    }

    /**
     * Replaced on each initCallBack call, so only the latest listener gets events. It is read on
     * the caller's thread and on the worker threads started by notifyResult.
     */
    private OnPBOCListener pboc_callback = null;

    public void initCallBack(@NonNull OnPBOCListener callback){
        this.pboc_callback = callback;
    }


    /**
     * The shorter overloads pass null for missing arguments. For codes whose case unboxes obj1
     * with an (int) cast, such as onFindingCard or onTransactionResult, a null obj1 throws inside
     * the switch and the event is lost.
     */
    public void notifyResult(final int type){
        notifyResult(type,null,null);
    }

    public void notifyResult(final int type,final Object obj1){
        notifyResult(type,obj1,null);
    }

    public void notifyResultSynchronized(final int type){
        notifyResultSynchronized(type,null,null);
    }

    public void notifyResultSynchronized(final int type,final Object obj1){
        notifyResultSynchronized(type,obj1,null);
    }

    public void notifyResult(final int type,final Object obj1,final Object obj2){
        // Logged before the checks, so even dropped events appear in the log.
        LogUtil.si(getClass(),"notifyResult:type = "+type);
        if (pboc_callback == null){
            LogUtil.se(getClass(),new Exception("notifyResult 回调监听为空，报错"));
            LogUtil.se(getClass(),new Exception("notifyResult callback listener is null，can error"));
            return;
        }
        if (!(type <= 15 && type >= 0)){
            LogUtil.se(getClass(),new Exception("notifyResult the type error，can error"));
            return;
        }
        // Each event gets its own new thread, so the caller does not wait, and two quick calls may
        // reach the listener in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception, including a ClassCastException from a wrongly typed argument,
                // ends the worker thread with nothing logged.
                try {
                    switch (type) {
                        case onError:
                            // onError, onFindingCard and onTransactionResult all call
                            // AppUtil.TransEnd before the listener. If TransEnd throws, the
                            // listener is never called for that event.
                            AppUtil.TransEnd();
                            pboc_callback.onError((Intent) obj1);
                            break;
                        case onFindingCard:
                            AppUtil.TransEnd();
                            // obj1 must be a boxed Integer for the (int) cast to unbox. obj2 may
                            // be an Intent or null.
                            pboc_callback.onFindingCard((int) obj1, (Intent) obj2);
                            break;
                        case onStartPBOC:
                            pboc_callback.onStartPBOC();
                            break;
                        case onSelectApplication:
                            pboc_callback.onSelectApplication((List<String>) obj1);
                            break;
                        case onConfirmCertInfo:
                            pboc_callback.onConfirmCertInfo((String) obj1, (String) obj2);
                            break;
                        case onConfirmCardInfo:
                            pboc_callback.onConfirmCardInfo((Intent) obj1);
                            break;
                        case onRequestInputPIN:
                            // Expects a Boolean then an Integer. Null values pass through these
                            // casts because nothing is unboxed here.
                            pboc_callback.onRequestInputPIN((Boolean) obj1,(Integer) obj2);
                            break;
                        case onAARequestOnlineProcess:
                            pboc_callback.onAARequestOnlineProcess((Intent) obj1);
                            break;
                        case onTransactionResult:
                            AppUtil.TransEnd();
                            pboc_callback.onTransactionResult((int) obj1, (Intent) obj2);
                            break;
                        case onRequestAmount:
                            pboc_callback.onRequestAmount();
                            break;
                        case onReadECBalance:
                            pboc_callback.onReadECBalance((Intent) obj1);
                            break;
                        case onReadCardOfflineRecord:
                            pboc_callback.onReadCardOfflineRecord((Intent) obj1);
                            break;
                        case onRequestSinature:
                            pboc_callback.onRequestSinature();
                            break;
                        case onContactlessCardType:
                            pboc_callback.onContactlessCardType((Integer) obj1);
                            break;
                        case onFindSelectAid:
                            pboc_callback.onFindSelectAid((String) obj1);
                            break;
                        case onRuPayContactlessTapCard:
                            // The code onRuPayContactlessTapCard maps to
                            // onRupayContactlessSecondTapCard. Neither argument is read.
                            pboc_callback.onRupayContactlessSecondTapCard();
                            break;
                    }
                }catch (Exception e){

                }
            }
        }).start();


    }

    /**
     * Same checks and dispatch as notifyResult, but on the calling thread, so the caller blocks
     * until the listener returns. Each case has its own try, so an exception only cuts short that
     * one case.
     */
    public void notifyResultSynchronized(final int type,final Object obj1,final Object obj2){
        LogUtil.si(getClass(),"notifyResult:type = "+type);
        if (pboc_callback == null){
            LogUtil.se(getClass(),new Exception("notifyResult 回调监听为空，报错"));
            LogUtil.se(getClass(),new Exception("notifyResult callback listener is null，can error"));
            return;
        }
        if (!(type <= 15 && type >= 0)){
            LogUtil.se(getClass(),new Exception("notifyResult the type error，can error"));
            return;
        }
        switch (type) {
            case onError:
                try {
                    AppUtil.TransEnd();
                    pboc_callback.onError((Intent) obj1);
                }catch (Exception e){
                }
                break;
            case onFindingCard:
                try {
                    AppUtil.TransEnd();
                    // As in the asynchronous path, obj1 must be a boxed Integer. A null or other
                    // type throws here and the listener is skipped.
                    pboc_callback.onFindingCard((int) obj1, (Intent) obj2);
                }catch (Exception e){
                }
                break;

            case onStartPBOC:
                try {
                    pboc_callback.onStartPBOC();
                }catch (Exception e){
                }

                break;

            case onSelectApplication:
                try {
                    pboc_callback.onSelectApplication((List<String>) obj1);
                }catch (Exception e){
                }
                break;

            case onConfirmCertInfo:
                try {
                    pboc_callback.onConfirmCertInfo((String) obj1, (String) obj2);
                }catch (Exception e){
                }
                break;

            case onConfirmCardInfo:
                try {
                    pboc_callback.onConfirmCardInfo((Intent) obj1);
                }catch (Exception e){
                }
                break;

            case onRequestInputPIN:
                try {
                    pboc_callback.onRequestInputPIN((Boolean) obj1,(Integer) obj2);
                }catch (Exception e){
                }
                break;

            case onAARequestOnlineProcess:
                try {
                    pboc_callback.onAARequestOnlineProcess((Intent) obj1);
                }catch (Exception e){
                }
                break;

            case onTransactionResult:
                try {
                    // TransEnd runs on the caller's thread before the listener is told the
                    // transaction result.
                    AppUtil.TransEnd();
                    pboc_callback.onTransactionResult((int) obj1, (Intent) obj2);
                }catch (Exception e){
                }
                break;

            case onRequestAmount:
                try {
                    pboc_callback.onRequestAmount();
                }catch (Exception e){
                }
                break;

            case onReadECBalance:
                try {
                    pboc_callback.onReadECBalance((Intent) obj1);
                }catch (Exception e){
                }
                break;

            case onReadCardOfflineRecord:
                try {
                    pboc_callback.onReadCardOfflineRecord((Intent) obj1);
                }catch (Exception e){
                }
                break;

            case onRequestSinature:
                try {
                    pboc_callback.onRequestSinature();
                }catch (Exception e){
                }
                break;

            case onContactlessCardType:
                try {
                    pboc_callback.onContactlessCardType((Integer) obj1);
                }catch (Exception e){
                }
                break;

            case onFindSelectAid:
                try {
                    pboc_callback.onFindSelectAid((String) obj1);
                }catch (Exception e){
                }
                break;

            case onRuPayContactlessTapCard:
                try {
                    pboc_callback.onRupayContactlessSecondTapCard();
                }catch (Exception e){
                }
                break;
        }

    }

}
