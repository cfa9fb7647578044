/*
 * Holds the process-wide kernel session: one eagerly created instance owns a KernelFun and the
 * KernelDispatcher thread that runs transactions on it. Callers load parameters with initParams,
 * which stores the StartKernel and pushes it, with all terminal parameters, into the native
 * kernel. They then call start to run the dispatcher and startTrans to queue the stored request.
 * Callbacks arriving through BwKernel come back via callbackProcessEntryPoint, and card data saved
 * with setPiccData is read back by tag as hex strings or bytes.
 */
package com.bw.jni;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.BytesUtil;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;

public class KernelApp {
    private final static String TAG = "com.tormerix.fun.KernelApp";
    /**
     * Created at class initialization, so the KernelFun and the first dispatcher exist before any
     * caller asks for them.
     */
    private static KernelApp mKernelApp = new KernelApp();
    private IKernelFun mFun;
    private KernelDispatcher dispatcher;
    private KernelDataRecord mDataRecord = null;
    /**
     * Last request passed to initParams; it is kept so a replacement dispatcher can be initialized
     * again and so startTrans has something to queue.
     */
    private StartKernel kernel;

    private KernelApp() {
        mFun = new KernelFun();
        dispatcher = new KernelDispatcher(mFun);
    }

    public static KernelApp getKernelApp() {
        return mKernelApp;
    }

    public void setKernelView(IKernelView view) {
        mFun.setKernelView(view);
    }

    /**
     * Clears any previous run, then starts the dispatcher. The dispatcher is a Thread, so a
     * dispatcher that has already been started is quit and replaced by a fresh one.
     */
    public void start() {
        clear();
        LogUtil.si(getClass(), "dispatcher");
        if (dispatcher.getState() != Thread.State.NEW) {
            dispatcher.quit();
            dispatcher = new KernelDispatcher(mFun);
            // A new dispatcher has loaded nothing, so the saved request and all parameters are
            // pushed again; without a prior initParams this step is skipped.
            if (kernel != null) {
                dispatcher.initParams(kernel);
            }
        }
        dispatcher.start();
    }

    public void clear() {
        mFun.KernelClear();
    }

    public void quit() {
        clear();
        // dispatcher.quit clears the kernel again after interrupting the thread, so KernelClear
        // runs twice on this path.
        dispatcher.quit();
    }

    public String callbackProcessEntryPoint(int responseCode, byte[] data, int dataLen) {
        return dispatcher.CallbackProcessKernel(responseCode, data, dataLen);
    }

    public void initParams(StartKernel kernel) {
        this.kernel = kernel;
        dispatcher.initParams(this.kernel);
    }

    public StartKernel getStartKernel() {
        return kernel;
    }

    public void startTrans() {
        try {
            LogUtil.si(getClass(), "startTrans mQueue.put ");
            // The queue holds one request, so put blocks until the dispatcher has taken the
            // previous one; kernel must be set by initParams first, since ArrayBlockingQueue
            // rejects null with NullPointerException.
            dispatcher.mQueue.put(kernel);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void setPiccData(KernelDataRecord data) {
        this.mDataRecord = data;
    }

    public String getTlvData(String tlvs) {
        // There is no null check, so calling this before setPiccData throws NullPointerException.
        return mDataRecord.getDataTlv(tlvs);
    }

    public String getTlvData(int tlv) {
        // The tag becomes lower-case hex without leading zeros; for example, 0x9F02 becomes "9f02"
        // and 0x5A becomes "5a".
        return mDataRecord.getDataTlv(Integer.toHexString(tlv));
    }

    public byte[] getTlvDataByte(String tlvs) {
        LogUtil.si(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
        String tmp;
        try {
            // Any exception from the lookup, including a null mDataRecord, becomes a null result
            // instead of propagating.
            tmp = mDataRecord.getDataTlv(tlvs);
        } catch (Exception e) {
            return null;
        }
        LogUtil.si(getClass(), "tmp = " + tmp);
        // The hex text is converted to bytes by BCDHelper.stringToBcd using the full string
        // length; a missing tag yields null.
        return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;
    }

    public byte[] getTlvDataByte(int tlv) {
        LogUtil.si(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
        LogUtil.si(getClass(), Integer.toHexString(tlv) == null ? "Integer.toHexString(tlv)为null" : "Integer.toHexString(tlv)不为null " + Integer.toHexString(tlv));
        String tmp;
        try {
            tmp = mDataRecord.getDataTlv(Integer.toHexString(tlv));
        } catch (Exception e) {
            return null;
        }
        LogUtil.si(getClass(), "tmp = " + tmp);
        return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;
    }

    public byte[] getTlvDataByte(short tlv) {
        // The lookup key is built from the short's bytes by BytesUtil and BCDHelper, not by
        // Integer.toHexString as in the int overload.
        byte[] byteB = BytesUtil.shortToBytes(tlv);
        String tlvs = BCDHelper.bcdToString(byteB, 0, byteB.length);
        LogUtil.si(getClass(), mDataRecord == null ? "mDataRecord为null" : "mDataRecord不为null");
        LogUtil.si(getClass(), "tlvs == " + tlvs);
        String tmp;
        try {
            tmp = mDataRecord.getDataTlv(tlvs);
        } catch (Exception e) {
            return null;
        }
        LogUtil.si(getClass(), "tmp = " + tmp);
        return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;
    }

    public int cleanKernel() {
        return 0;
    }


}
