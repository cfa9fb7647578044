/*
 * Wraps the binder returned for the FeliCa reader type and forwards each card operation to the
 * remote reader implementation. open must succeed before any other reader call. It sets
 * mDeviceOpened, and every other reader method returns -1 or null without reaching the service
 * until then. close clears the flag only when the service reports success. Parameters turns typed
 * settings into flattened form for setParameters and rebuilds them from getParameters. All three
 * detect overloads end in the one that takes a system code, a time count and a mode.
 * RemoteException is caught in each method and shows up only as the -1 or null result.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

import java.util.List;

/**
 * 本类用于操作和读写FeliCa卡
 */
public class PosFelicaCardReader {
    private static final String TAG = "PosFelicaCardReader";

    public static final int FELICA_REQ_DATA_SIZE = 2;
    public static final int FELICA_ID_SIZE = 8;
    public static final int FELICA_PM_SIZE = 8;
    public static final int FELICA_CODE_SIZE = 1;
    public static final int FELICA_CNT_SIZE = 1;
    public static final int FELICA_BLKN_SIZE_S = 2;
    public static final int FELICA_BLKN_SIZE_L = 3;
    public static final int FELICA_BLOCK_SIZE = 16;
    public static final int FELICA_NODE_SIZE = 2;
    public static final int FELICA_SFLAG_SIZE = 1;
    public static final int FELICA_SYS_CODE_SIZE = 2;

    /**
     * Proxy created with IPosFelicaCardReaderImpl.Stub.asInterface. If it is null, every reader
     * method throws NullPointerException before doing anything else.
     */
    private IPosFelicaCardReaderImpl mCardReader;
    /**
     * Tracks only open and close calls made through this object. The service's own state is never
     * queried.
     */
    private boolean mDeviceOpened;
    /**
     * A plain Binder created once per wrapper and passed to both open and close, so the service
     * receives the same token for a matching pair of calls.
     */
    private IBinder mCb;

    protected PosFelicaCardReader(IBinder cardReaderImpl) {
        mCardReader = IPosFelicaCardReaderImpl.Stub.asInterface(cardReaderImpl);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 打开FeliCa卡读卡器，执行卡操作前必须先调用本方法<p>
     * 单次操作后需调用{@link #close() }方法<p>
     *
     * @return PosError.PERROR_OK   成功
     */
    public int open() {
        // Calling open on a reader that is already open returns -1 without calling the service.
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.open(mCb);
            // Only a result of 0 marks the reader open. Any other code keeps it closed, and so
            // does a RemoteException, which leaves ret at -1.
            mDeviceOpened = (ret == 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 配置FeliCa卡读卡器参数
     *
     * @param param 参数见{@link PosFelicaCardReader.Parameters }
     * @return PosError.PERROR_OK   成功
     */
    public int setParameters(Parameters param) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "setParameters:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // flatten converts the key/value settings below into the single form the service
            // method accepts. Settings can only be sent after open.
            ret = mCardReader.setParameters(param.flatten());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取FeliCa卡读卡器参数
     *
     * @return 返回{@link PosFelicaCardReader.Parameters }
     */
    public Parameters getParameters() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getParameters:: device is not opened!");
            return null;
        }

        Parameters param = null;
        try {
            // On RemoteException the partly built object is discarded and null is returned. That
            // is the same result as when the reader is not open, so callers cannot tell the two
            // cases apart from the return value.
            param = new Parameters();
            param.unflatten(mCardReader.getParameters());
        } catch (RemoteException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }

    /**
     * 探寻当前天线区所有卡
     *
     * @return PosError.PERROR_OK   成功
     */
    public int detect() {
        // Delegates with mode 0. The next overload then supplies the default system code bytes
        // {0xFF, 0xFF} and a time of 1.
        return detect(0);
    }

    /**
     * 探寻当前天线区所有卡
     *
     * @param mode 模式
     * @return PosError.PERROR_OK   成功
     */
    public int detect(int mode) {
        return detect(new byte[]{(byte) 0xFF, (byte) 0xFF}, 1, mode);
    }

    /**
     * 探寻当前天线区所有卡
     *
     * @param systemCode 系统码
     * @param time       时隙数
     * @param mode       模式
     * @return PosError.PERROR_OK   成功
     */
    public int detect(byte[] systemCode, int time, int mode) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "detect:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // systemCode, time and mode are passed to the service unchanged. The result code comes
            // straight from the service.
            ret = mCardReader.detect(systemCode, time, mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*
     * 得到当前卡的信息
     * @return PosCardReaderInfo object
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getCardReaderInfo:: device is not opened!");
            return null;
        }

        PosCardReaderInfo info = null;
        try {
            // Returns the PosCardReaderInfo produced by the service. It returns null when the
            // reader is not open or the call throws RemoteException.
            info = mCardReader.getCardReaderInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * 请求服务，用于确定服务属性
     *
     * @param systemCode 系统码
     * @param nodeCode   服务结点代码
     * @param result     返回内容
     * @return PosError.PERROR_OK   成功
     */
    public int requestService(byte[] systemCode, List<byte[]> nodeCode,
                              PosByteArray result) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "requestService:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // Neither the early -1 return nor the RemoteException path touches result here. Any
            // content the caller placed in it stays as it was.
            ret = mCardReader.requestService(systemCode, nodeCode, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 读取无加密块内容
     *
     * @param idm        卡ID
     * @param serviceCod 服务码
     * @param blockList  读取块信息
     * @param result     返回内容
     * @return PosError.PERROR_OK   读取成功
     */
    public int readNoSecure(byte[] idm, List<byte[]> serviceCod,
                            List<byte[]> blockList, PosByteArray result) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "readNoSecure:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // idm, the service code list and the block list are handed over as given, with no
            // length or count checks in this method.
            ret = mCardReader.readNoSecure(idm, serviceCod, blockList, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 写无加密块内容
     *
     * @param idm        卡ID
     * @param serviceCod 服务码
     * @param blockList  要写入块信息
     * @param blockData  要写入的数据
     * @param result     返回内容
     * @return PosError.PERROR_OK   写入成功
     */
    public int writeNoSecure(byte[] idm, List<byte[]> serviceCod,
                             List<byte[]> blockList, List<byte[]> blockData,
                             PosByteArray result) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeNoSecure:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // blockList and blockData travel as two separate lists in the same call. Their pairing
            // is left to the service.
            ret = mCardReader.writeNoSecure(idm, serviceCod,
                    blockList, blockData, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 发送指令
     *
     * @param command 命令
     * @param result  返回内容
     * @return PosError.PERROR_OK   成功
     */
    public int transmitCmd(byte[] command, PosByteArray result) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitCmd:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // transmitCmd and transmitRawCmd differ here only in which service method they call.
            // Both require the reader to be open.
            ret = mCardReader.transmitCmd(command, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 发送原始指令
     *
     * @param command 命令
     * @param result  返回内容
     * @return PosError.PERROR_OK   成功
     */
    public int transmitRawCmd(byte[] command, PosByteArray result) {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.transmitRawCmd(command, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 移除卡
     *
     * @return PosError.PERROR_OK   成功
     */
    public int removeCard() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "removeCard:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            // removeCard does not change mDeviceOpened, so close is still required afterwards to
            // release the reader.
            ret = mCardReader.removeCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 关闭FeliCa卡读卡器，单次对卡的操作完成后，必须调用本方法
     *
     * @return PosError.PERROR_OK   成功
     */
    public int close() {
        if (mCardReader == null)
            throw new NullPointerException("mCardReader is null!!");

        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            // A failed close leaves mDeviceOpened true, so close can be retried and open keeps
            // refusing to run. A RemoteException also leaves the flag unchanged, because ret stays
            // -1.
            mDeviceOpened = (ret != 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Typed accessors over the string-keyed store inherited from PosParameters. Each setter and
     * getter pair uses one key constant, so a value is read back under the same key it was written
     * with, whether it was set locally or came from unflatten in getParameters.
     */
    public static class Parameters extends PosParameters {
        public static final String KEY_TYPE = "felica-type";
        public static final String KEY_READER_RATE = "felica-reader-rate";
        public static final String KEY_CARD_RATE = "felica-card-rate";
        public static final String KEY_FRAME_MODE = "felica-frame-mode";
        public static final String KEY_FRAME_WAIT_TIME = "felica-frame-wait-time";
        public static final String KEY_FRAME_GUARD_TIME = "felica-frame-guard-time";
        public static final String KEY_FRAME_SIZE = "felica-frame-size";
        public static final String KEY_CRC_ENABLE = "felica-crc-enable";
        public static final String KEY_AUTO_SET_RFREG = "felica-auto-set-rfreg";

        /**
         * 设置FeliCa卡类型
         * @param type 类型
         */
        public void setType(int type) {
            set(KEY_TYPE, type);
        }

        /**
         * 获取FeliCa卡类型
         * @return 类型值
         */
        public int getType() {
            return getInt(KEY_TYPE);
        }

        /**
         * 设置读写速率
         *
         * @param r 读写速率
         */
        public void setReaderRate(int r) {
            set(KEY_READER_RATE, r);
        }

        /**
         * 获取读写速率
         * @return 读写速率
         */
        public int getReaderRate() {
            return getInt(KEY_READER_RATE);
        }

        /**
         * 设置卡传输速率
         *
         * @param r 传输速率
         */
        public void setCardRate(int r) {
            set(KEY_CARD_RATE, r);
        }

        /**
         * 获取卡传输速率
         * @return 传输速率
         */
        public int getCardRate() {
            return getInt(KEY_CARD_RATE);
        }

        /**
         * 设置帧模式
         * @param m    模式
         */
        public void setFrameMode(int m) {
            set(KEY_FRAME_MODE, m);
        }

        /**
         * 获取帧模式
         * @return 模式
         */
        public int getFrameMode() {
            return getInt(KEY_FRAME_MODE);
        }

        /**
         * 设置帧等待时间
         * @param t    帧等待时间
         */
        public void setFrameWaitTime(int t) {
            set(KEY_FRAME_WAIT_TIME, t);
        }

        /**
         * 获取帧等待时间
         * @return 帧等待时间
         */
        public int getFrameWaitTime() {
            return getInt(KEY_FRAME_WAIT_TIME);
        }

        /**
         * 设置帧保护时间
         * @param t    帧保护时间
         */
        public void setFrameGuardTime(int t) {
            set(KEY_FRAME_GUARD_TIME, t);
        }

        /**
         * 获取帧保护时间
         * @return 帧保护时间
         */
        public int getFrameGuardTime() {
            return getInt(KEY_FRAME_GUARD_TIME);
        }

        /**
         * 设置帧大小
         * @param s 帧大小
         */
        public void setFrameSize(int s) {
            set(KEY_FRAME_SIZE, s);
        }

        /**
         * 获取帧大小
         * @return 帧大小
         */
        public int getFrameSize() {
            return getInt(KEY_FRAME_SIZE);
        }

        /**
         * 设置CRC校验使能
         * @param v    是否使能
         */
        public void setCrcEnable(boolean v) {
            set(KEY_CRC_ENABLE, v);
        }

        /**
         * 获取CRC是否使能
         * @return 是否使能
         */
        public boolean getCrcEnable() {
            // Boolean settings are written through the boolean overload of set and read back with
            // getBoolean. The int getters and the boolean getters must not be mixed for the same
            // key.
            return getBoolean(KEY_CRC_ENABLE);
        }

        /**
         * 设置是否自动设置射频寄存器
         * @param v  是否自动设置射频寄存器
         */
        public void setAutoSetRFRegister(boolean v) {
            set(KEY_AUTO_SET_RFREG, v);
        }

        /**
         * 获取是否自动设置射频寄存器
         * @return 是否自动设置射频寄存器
         */
        public boolean getAutoSetRFRegister() {
            // Returns what setAutoSetRFRegister stored, or the value the service supplied when
            // this object was filled by getParameters.
            return getBoolean(KEY_AUTO_SET_RFREG);
        }
    }
}
