/*
 * Wraps a remote IC card reader service in an open, use and close lifecycle for one client. The
 * constructor turns the given binder into a service proxy and creates a local Binder token, and
 * open and close both pass that same token to the service. A local opened flag gates every service
 * call: open is refused while the flag is set, and detect, reset, info, timeout, response-type,
 * APDU and parameter calls are refused until it is set. The baudrate and voltage helpers first
 * validate their arguments. They then pack them as a reserve byte followed by TLV objects and pass
 * that buffer to open(byte[]) or setParameters.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

public class PosIccCardReader {
    private static final String TAG = "PosIccCardReader";

    /**
     * Service proxy, which is null when the constructor received a null binder, because generated
     * AIDL asInterface returns null in that case; each entry point that checks it then throws
     * NullPointerException.
     */
    private IPosIccCardReaderImpl mCardReader;
    /**
     * True only after a successful open on this instance; only open(byte[]) and close change it,
     * and it is not shared with other instances.
     */
    private boolean mDeviceOpened;

    /**
     * 此对象用于管理IC Card 模块的所有事务。
     *
     * 使用Card模块进行操作需要客户端事务映射，
     * 当客户端与管理集Card模块失去连接时，
     * 服务端会自动释放该客户端对应的事务。
     */
    private IBinder mCb;

    /**
     * The reader starts closed, and the Binder is created once per instance so that open and close
     * present the same token to the service.
     */
    protected PosIccCardReader(IBinder icCardReader) {
        mCardReader = IPosIccCardReaderImpl.Stub.asInterface(icCardReader);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * 以默认参数打开IC Card模块
     *
     * @return
     *      成功返回0，设备已经打开或调用失败返回-1，其他为服务端返回值
     */
    public int open() {
        // A lone reserve byte with no TLV objects is the default-parameter request.
        byte[] tlvData = {
                0,
        };
        return open(tlvData);
    }

    /**
     * 以 {@code baudrate} 参数指定的波特率打开IC Card模块
     *
     * @param baudrate
     *      波特率，值为17、18或者19
     * @return
     *      成功返回0，参数不合法、设备已经打开或调用失败返回-1，其他为服务端返回值
     */
    public int open(int baudrate) {
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate);
            return -1;
        }

        // tag 65: baudrate
        byte[] baudrateTlv = PosTlv.constructTlvObject(65,
                (byte) (baudrate & 0xff));

        // The buffer holds the reserve byte at index 0 followed by the baudrate TLV; for example,
        // baudrate 18 is masked to the single byte 0x12 before packing.
        byte[] tlvData = new byte[1 + baudrateTlv.length];
        int offset = 0;
        tlvData[offset++] = 0; // reserve byte
        System.arraycopy(baudrateTlv, 0, tlvData, offset, baudrateTlv.length);

        return open(tlvData);
    }

    /**
     * 以 {@code baudrate} 参数指定的波特率、{@code powerVol} 参数指定的电压打开IC Card模块
     *
     * @param baudrate
     *      波特率，值为17、18或者19
     * @param powerVol
     *      电压，值为0、1或者2
     * @return
     *      成功返回0，参数不合法、设备已经打开或调用失败返回-1，其他为服务端返回值
     */
    public int open(int baudrate, int powerVol) {
        if (!isValidBaudrate(baudrate) || !isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "open:: invalid parameters: baudrate= " + baudrate + ", voltage= " + powerVol);
            return -1;
        }

        // tag 65: baudrate, tag 66: power voltage
        byte[] baudrateTlv = PosTlv.constructTlvObject(65,
                (byte) (baudrate & 0xff));
        byte[] powerVolTlv = PosTlv.constructTlvObject(66,
                (byte) (powerVol & 0xff));

        // Layout is the reserve byte, then the baudrate TLV, then the voltage TLV, each copied
        // directly after the previous one.
        byte[] tlvData = new byte[1 + baudrateTlv.length + powerVolTlv.length];
        int offset = 0;
        tlvData[offset++] = 0; // reserve byte
        System.arraycopy(baudrateTlv, 0, tlvData, offset, baudrateTlv.length);
        // Without advancing offset here, the voltage TLV would overwrite the baudrate TLV.
        offset += baudrateTlv.length;
        System.arraycopy(powerVolTlv, 0, tlvData, offset, powerVolTlv.length);

        return open(tlvData);
    }

    /**
     * 以 {@code powerVol} 参数指定的电压打开IC Card模块
     *
     * @param powerVol
     *      电压，值为0、1或者2
     * @return
     *      成功返回0，参数不合法、设备已经打开或调用失败返回-1，其他为服务端返回值
     */
    public int openWithPowerVol(int powerVol) {
        if (!isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "openWithPowerVol:: invalid parameters: voltage= " + powerVol);
            return -1;
        }

        // tag 66: power voltage
        byte[] powerVolTlv = PosTlv.constructTlvObject(66,
                (byte) (powerVol & 0xff));

        // The layout is the reserve byte followed only by the voltage TLV, so no baudrate tag is
        // sent.
        byte[] tlvData = new byte[1 + powerVolTlv.length];
        int offset = 0;
        tlvData[offset++] = 0; // reserve byte
        System.arraycopy(powerVolTlv, 0, tlvData, offset, powerVolTlv.length);

        return open(tlvData);
    }

    /**
     * 以 {@code tlvParams} 参数指定的波特率、电压打开IC Card模块。
     *
     * @param tlvParams
     *      一个保留字节加上波特率、电压的TLV数据
     * @return
     *      成功返回0，设备已经打开或调用失败返回-1，其他为服务端返回值
     */
    public int open(byte[] tlvParams) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // A second open on the same instance is rejected locally without contacting the service.
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        try {
            // Any nonzero result, including positive service codes, leaves the instance closed and
            // is returned unchanged; a RemoteException also leaves it closed and yields -1.
            int ret = mCardReader.open(tlvParams, mCb);
            boolean succ = (ret == 0);
            mDeviceOpened = succ;
            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 检测是否有卡插入IC卡口。
     *
     * @return
     *      设备未打开或调用失败返回-1，否则返回服务端的检测结果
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
            // The service result is returned unchanged, so a service value of -1 looks the same as
            // a local refusal or a transport failure.
            return mCardReader.detect();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 对IC卡口已经插入的卡进行上电复位操作。
     *
     * @return
     *      设备未打开或调用失败返回-1，否则返回服务端的复位结果
     */
    public int reset() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "reset:: device is not opened!");
            return -1;
        }

        try {
            // Needs an opened reader; the result comes straight from the service.
            return mCardReader.reset();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取当前模块驱动版本号。
     *
     * @return
     *      成功返回一个 {@link PosCardReaderInfo}对象， 设备未打开或调用失败返回{@code null}
     */
    public PosCardReaderInfo getCardReaderInfo() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // This method returns null both when the reader is closed and when the remote call throws.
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
     * 设置发送APDU指令的超时时长。<br>
     * 此后再调用的{@link PosIccCardReader#transmitApdu}函数将使用此超时时长。
     *
     * @param timeout
     *      超时时长
     */
    public void setTransmitApduTimeout(long timeout) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // When the reader is closed, the method only logs and returns, so the caller gets no
        // signal that the timeout was not applied.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduTimeout:: device is not opened!");
            return;
        }

        try {
            // Sets state on the service side that later transmitApdu calls use; the value is not
            // range-checked here.
            mCardReader.setTransmitApduTimeout(timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置发送对应APDU指令之后、自动获取IC卡应答的方式。<br>
     * 当调用了此接口，此后再调用的{@link PosIccCardReader#transmitApdu}函数发送指令
     * 之后会使用此参数<br>
     *
     * @param getRspType
     *      自动获取应答方式
     */
    public void setTransmitApduGetRspType(int getRspType) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "setTransmitApduGetRspType:: device is not opened!");
            return;
        }

        try {
            // The response-retrieval type is passed on without validation and, like the timeout,
            // affects only later transmitApdu calls.
            mCardReader.setTransmitApduGetRspType(getRspType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向IC卡发送APDU指令，并接收应答数据和状态字。<br>
     *
     * @param command
     *      APDU指令数据
     * @param response
     *      IC卡应答数据
     * @param status
     *      IC卡应答状态字
     * @return
     *      设备未打开或调用失败返回-1，否则返回服务端的结果
     */
    public int transmitApdu(byte[] command, PosByteArray response, PosByteArray status) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitApdu:: device is not opened!");
            return -1;
        }

        try {
            // response and status are handed to the service as holders for the reply data and
            // status word; no null or length checks happen here.
            return mCardReader.transmitApdu(command, response, status);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 关闭IC卡模块.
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
            // Uses the same token as open. The flag becomes false only when the service returns 0;
            // a nonzero result or a RemoteException keeps the instance marked open, so close can
            // be called again.
            ret = mCardReader.close(mCb);
            boolean failed = (ret != 0);
            mDeviceOpened = failed;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 设置波特率
     *
     * @param baudrate
     *      波特率，值为17、18或者19
     *
     * @return
     *      成功返回0，参数不合法、设备未打开或调用失败返回-1，其他为服务端返回值
     */
    public int setBaudrate(int baudrate) {
        // Builds the same buffer as open(int) but sends it through setParameters, so the reader
        // must already be open.
        if (!isValidBaudrate(baudrate)) {
            PosLog.e(TAG, "setBaudrate:: invalid parameters: voltage= " + baudrate);
            return -1;
        }

        // tag 65: baudrate
        byte[] baudrateTlv = PosTlv.constructTlvObject(65,
                (byte) (baudrate & 0xff));

        byte[] tlvData = new byte[1 + baudrateTlv.length];
        int offset = 0;
        tlvData[offset++] = 0; // reserve byte
        System.arraycopy(baudrateTlv, 0, tlvData, offset, baudrateTlv.length);

        return setParameters(tlvData);
    }

    /**
     * 设置电压
     *
     * @param powerVol
     *      电压，值为0、1或者2
     * @return
     *      成功返回0，参数不合法、设备未打开或调用失败返回-1，其他为服务端返回值
     */
    public int setPowerVol(int powerVol) {
        if (!isValidPowerVol(powerVol)) {
            PosLog.e(TAG, "setPowerVol:: invalid parameters: voltage= " + powerVol);
            return -1;
        }

        // tag 66: power voltage
        byte[] powerVolTlv = PosTlv.constructTlvObject(66,
                (byte) (powerVol & 0xff));

        // The layout is the reserve byte followed by the voltage TLV, matching openWithPowerVol.
        byte[] tlvData = new byte[1 + powerVolTlv.length];
        int offset = 0;
        tlvData[offset++] = 0; // reserve byte
        System.arraycopy(powerVolTlv, 0, tlvData, offset, powerVolTlv.length);

        return setParameters(tlvData);
    }

    /**
     * 为IC卡设置波特率、电压。<br>
     *
     * @param tlvParams
     *      一个保留字节加上波特率、电压的TLV数据
     * @return
     *      成功返回0，设备未打开或调用失败返回-1，其他为服务端返回值
     */
    public int setParameters(byte[] tlvParams) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "setParameters:: device is not opened!");
            return -1;
        }

        try {
            // The bytes go to the service as given; this method does not check that the reserve
            // byte or the TLV structure is present.
            return mCardReader.setParameters(tlvParams);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Accepts exactly 17, 18 and 19; any other value makes callers return -1 before any TLV is
     * built.
     */
    private static boolean isValidBaudrate(int baudrate) {
        switch (baudrate) {
            case 17:
            case 18:
            case 19:
                return true;
            default:{
                return false;
            }
        }
    }

    /**
     * Accepts exactly 0, 1 and 2; any other value makes callers return -1 before contacting the
     * service.
     */
    private static boolean isValidPowerVol(int powerVol) {
        switch (powerVol) {
            case 0:
            case 1:
            case 2:
                return true;
            default:{
                return false;
            }
        }
    }
}
