/*
 * Wraps a remote magnetic stripe reader service with the same open, use and close pattern as the
 * IC reader. Opening picks a data type: plain with version and id of -1 by default, or encrypted
 * with caller-supplied version and key id. Open also passes a per-instance Binder token, which
 * close passes again. A local opened flag, set only when open returns 0, gates detect,
 * getCardReaderInfo and getTraceData. These return -1 or null when the reader is closed or a
 * RemoteException occurs.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;

public class PosMagCardReader {
    private static final String TAG = "PosMagCardReader";

    /**
     * 内置刷卡头，
     * 卡信息为明文
     */
    public static final int CARDREADER_DATA_TYPE_PLAIN = 0x01;

    /**
     * 内置刷卡头，
     * 卡信息为加密
     */
    public static final int CARDREADER_DATA_TYPE_ENCRYPT = 0x02;

    /**
     * 磁卡道索引
     * 0号道数据
     */
    public static final int CARDREADER_TRACE_INDEX_0 = 0x00;
    /**
     * 磁卡道索引
     * 1号道数据
     */
    public static final int CARDREADER_TRACE_INDEX_1 = 0x01;
    /**
     * 磁卡道索引
     * 2号道数据
     */
    public static final int CARDREADER_TRACE_INDEX_2 = 0x02;
    /**
     * 磁卡道索引
     * 3号道数据
     */
    public static final int CARDREADER_TRACE_INDEX_3 = 0x03;

    /**
     * Null when the constructor's binder was null, because generated AIDL asInterface returns null
     * in that case; each public method then throws NullPointerException.
     */
    private IPosMagCardReaderImpl mCardReader;
    /**
     * Changed only by open(int, int, int) and close, and reflects only this instance's session.
     */
    private boolean mDeviceOpened;

    /**
     * 此对象用于管理Mag Reader 模块的所有事务。
     *
     * 使用Reader模块进行操作需要客户端事务映射，
     * 当客户端与管理集Reader模块失去连接时，
     * 服务端会自动释放该客户端对应的事务。
     */
    private IBinder mCb;

    /**
     * The reader starts closed; one Binder is created per instance and reused by open and close.
     */
    protected PosMagCardReader(IBinder magCardReader)  {
        mCardReader = IPosMagCardReaderImpl.Stub.asInterface(magCardReader);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 打开pos上内置的刷卡设备,此接口设置数据类型为{@link #CARDREADER_DATA_TYPE_PLAIN}，
     * 解密参数为 -1.<br>
     * 其他操作需要在打开设备成功之后进行
     *
     * @return
     *      成功返回0，设备已经被打开或调用失败返回-1，其他为服务端返回值
     */
    public int open() {
        // With the plain type, version and id are sent as -1; the encrypted overload sends the
        // caller's values instead.
        int dataType = CARDREADER_DATA_TYPE_PLAIN;
        int version = -1;
        int id = -1;
        return open(dataType, version, id);
    }

    /**
     * 打开pos上内置的刷卡设备,此接口设置数据类型为{@link #CARDREADER_DATA_TYPE_ENCRYPT}，
     * 可在其他读卡事务前使用此接口进行解密参数设置。<br>
     *
     * @param version
     *      版本号
     * @param id
     *      密钥id
     *
     * @return
     *      成功返回0，设备已经被打开或调用失败返回-1，其他为服务端返回值
     */
    public int open(int version, int id) {
        // version and id are forwarded unchecked.
        int dataType = CARDREADER_DATA_TYPE_ENCRYPT;
        return open(dataType, version, id);
    }

    /**
     * 打开pos上内置的刷卡设备,当数据类型为{@link #CARDREADER_DATA_TYPE_ENCRYPT}时，
     * 可在其他读卡事务前使用此接口进行解密参数设置。<br>
     *
     * @param dataType
     *      数据类型
     * @param version
     *      版本号
     * @param id
     *      密钥id
     *
     * @return
     *      成功返回0，设备已经被打开或调用失败返回-1，其他为服务端返回值
     */
    public int open(int dataType, int version, int id) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A repeated open is refused locally without calling the service.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        try {
            // Only a return of 0 marks the instance open; nonzero codes are returned unchanged,
            // and a RemoteException leaves the reader closed and returns -1.
            int ret = mCardReader.open(dataType, version, id, mCb);
            boolean succ = (ret == 0);
            mDeviceOpened = succ;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 检测是否用户是否正在刷卡
     *
     * @return
     *      读卡设备没有打开或调用失败返回-1，否则返回服务端的检测结果
     */
    public int detect() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.detect();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取当前模块驱动版本号。
     *
     * @return
     *      读取成功返回一个 {@link PosCardReaderInfo}对象， 设备未打开或调用失败返回{@code null}
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return null;
        }

        try {
            return mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取指定的道数据。
     *
     * @param traceNo
     *      道索引。必须使用{@link #CARDREADER_TRACE_INDEX_0 }~{@link #CARDREADER_TRACE_INDEX_3 }
     * @return
     *      读取成功返回刷卡的磁道数据， 设备未打开或调用失败返回{@code null}
     */
    public byte[] getTraceData(int traceNo) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getTraceData:: device is not opened!");
            return null;
        }

        try {
            // traceNo is passed to the service without checking that it lies in
            // CARDREADER_TRACE_INDEX_0 to 3.
            return mCardReader.getTraceData(traceNo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 关闭pos上内置的刷卡设备
     *
     * @return
     *      成功返回0，设备未打开或调用失败返回-1，其他为服务端返回值
     */
    public int close() {
        // The value stays -1 if the remote call throws.
        int ret = -1;

        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        try {
            // The flag is cleared only when the service returns 0; a nonzero result or a
            // RemoteException keeps the instance marked open, so close can be retried.
            ret = mCardReader.close(mCb);
            boolean failed = (ret != 0);
            mDeviceOpened = failed;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
