/*
 * Acts as the client-side proxy to the accessory system service: almost every public method looks
 * up the service binder by name and forwards its arguments, turning a RemoteException into a
 * printed stack trace plus -1, null or nothing. A few methods build TLV-encoded commands
 * themselves before forwarding, such as register writes, scanner LED, cash drawer and SP system
 * info, or parse TLV replies, such as getSystemInfo by tag and getRFTempRegisterValue. Events from
 * the service arrive on a binder thread in AccessoryListener, are posted as Messages to
 * EventHandler, and are replayed there to every registered EventListener. The listener list is
 * shared between registration and dispatch and is guarded by locking on the list itself.
 */
package com.pos.sdk.accessory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;
import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @file PosAccessoryManager.java
 * @brief This class is a client proxy of the accessory service.
 */
public class PosAccessoryManager {
    private static final String TAG = "PosAccessoryManager";
    /**
     * Taken from the SDK-wide PosConstants flag; it only gates the extra PosLog.d output in
     * listener registration and event dispatch.
     */
    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * Index of the first SP, which every overload without an sp_idx parameter (setSpCmdTimeout,
     * setSpPsamModuleInfo, setSpIccModuleInfo, setSpUnlockMode, setSpSystemInfo) passes on.
     */
    public static final int SP_INDEX_1 = 0;
    public static final int SP_INDEX_2 = 1;

    //define value for setLed()
    public static final int LED_BLUE   = 0x10;
    /**
     * The four LED ids each occupy a distinct single bit, from 0x10 up to 0x80.
     */
    public static final int LED_GREEN  = 0x20;
    public static final int LED_YELLOW = 0x40;
    public static final int LED_RED    = 0x80;

    /**
     * Message.what codes shared by AccessoryListener, which tags each forwarded service event, and
     * EventHandler.handleMessage, which switches on them; any other value is ignored.
     */
    private static final int ACCESSORY_MSG_ONINFO = 1;
    private static final int ACCESSORY_MSG_ONERROR = 2;
    private static final int ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET = 3;

    /**
     * Eager singleton built during class initialisation, so the constructor's Looper choice
     * depends on the thread that first touches this class.
     */
    private static PosAccessoryManager mInstance = new PosAccessoryManager();

    /**
     * Copy-on-write list, so dispatch loops iterate a snapshot; adds and removes are still
     * serialised by synchronizing on the list.
     */
    private CopyOnWriteArrayList<EventListener> mListeners;
    /**
     * Null only when neither the current thread nor the process has a Looper; in that case service
     * events are dropped in AccessoryListener.
     */
    private EventHandler mEventHandler;
    /**
     * The single binder callback object handed to the service; it is registered when the first
     * local listener arrives and unregistered when the last one leaves.
     */
    private AccessoryListener mAccessoryListener;

    public static final int VERSION_TYPE_EXTERNAL_BASE          = 0xff00;
    public static final int VERSION_TYPE_SP                     = 0x0001;
    public static final int VERSION_TYPE_MP                     = 0x0002;
    public static final int VERSION_TYPE_AP                     = 0x0003;
    public static final int VERSION_TYPE_HW                     = 0x0004;
    public static final int VERSION_TYPE_SDK                    = 0x0005;
    public static final int VERSION_TYPE_PSN                    = 0x0006;
    public static final int VERSION_TYPE_DSN                    = 0x0007;
    public static final int VERSION_TYPE_DSN2                   = 0x0008;
    public static final int VERSION_TYPE_KERNEL                 = 0x0009;
    public static final int VERSION_TYPE_FLASHID                = 0x000A;
    public static final int VERSION_TYPE_CUSTOMER_NAME          = 0x000B;
    public static final int VERSION_TYPE_CUSTOMER_SUBNAME       = 0x000C;

    /**
     * Register and command codes for the RF register methods; setRFTempRegister picks the TLV
     * value width from which group a code falls in.
     */
    public static final int RF_REGISTER_TYPE_A_OCCV             = 0x31;
    public static final int RF_REGISTER_TYPE_M1_OCCV            = 0x32;
    public static final int RF_REGISTER_TYPE_A_MICV             = 0x33;
    public static final int RF_REGISTER_TYPE_B_MICV             = 0x34;
    public static final int RF_REGISTER_TYPE_F_MICV             = 0x35;
    /**
     * Lies inside the 0x31 to 0x3C range, so setRFTempRegister tests for it before the range test
     * to keep it from being encoded as a single byte.
     */
    public static final int RF_REGISTER_CACHE_BUF_SIZE          = 0x36;
    public static final int RF_REGISTER_TYPE_A_SENSITIVITY      = 0x37;
    public static final int RF_REGISTER_TYPE_B_SENSITIVITY      = 0x38;
    public static final int RF_REGISTER_TYPE_F_SENSITIVITY      = 0x39;
    public static final int RF_REGISTER_TYPE_A_ANTENNA_GAIN     = 0x3A;
    public static final int RF_REGISTER_TYPE_B_ANTENNA_GAIN     = 0x3B;
    public static final int RF_REGISTER_TYPE_F_ANTENNA_GAIN     = 0x3C;
    /**
     * Type A, B and F settings are address/value pairs rather than single values;
     * setRFTempRegister packs them into 16 bits and getRFTempRegisterValue searches them by
     * address.
     */
    public static final int RF_REGISTER_TYPE_A                  = 0x3D;
    public static final int RF_REGISTER_TYPE_B                  = 0x3E;
    public static final int RF_REGISTER_TYPE_F                  = 0x40;
    public static final int RF_REGISTER_TYPE_ISO15693           = 0x41;
    public static final int RF_REGISTER_ADDR                    = 0x27;
    public static final int RF_REGISTER_PERMIT_TYPE_FOR_DETECT  = 0x3F;
    public static final int RF_REGISTER_TYPE_A_MODULATION_SOURCE = 0x4A;
    public static final int RF_REGISTER_TYPE_B_MODULATION_SOURCE = 0x4B;
    public static final int RF_REGISTER_TYPE_F_MODULATION_SOURCE = 0x4C;
    public static final int RF_REGISTER_TYPE_A_MODULATION_TABLE = 0x4D;
    public static final int RF_REGISTER_TYPE_B_MODULATION_TABLE = 0x4E;
    public static final int RF_REGISTER_TYPE_F_MODULATION_TABLE = 0x4F;
    public static final int RF_REGISTER_DIGITAL_TEST            = 0x50;
    public static final int RF_REGISTER_CARRIER_ON              = 0x51;
    public static final int RF_REGISTER_CARRIER_OFF             = 0x52;
    public static final int RF_REGISTER_CARRIER_RESET           = 0x53;
    public static final int RF_REGISTER_WUPA                    = 0x54;
    public static final int RF_REGISTER_WUPB                    = 0x55;
    public static final int RF_REGISTER_POLLING                 = 0x56;
    public static final int RF_REGISTER_ACTIVE                  = 0x57;
    public static final int RF_REGISTER_TRANSAC_A               = 0x58;
    public static final int RF_REGISTER_TRANSAC_B               = 0x59;

    //define tags and values for getSystemInfo() and setSpSystemInfo()
    public static final int SYSTEM_INFO_TAG_SYSTEM_INFO_ICC = 0x44;
    public static final int SYSTEM_INFO_TAG_BATTERY_VOLTAGE = 0xA1;
    public static final int SYSTEM_INFO_TAG_SYSTEM_INFO = 0xA2;
    public static final int SYSTEM_INFO_TAG_UNLOCK_MODE = 0xA3;
    /**
     * Module type values, truncated to one byte when written.
     */
    public static final int SYSTEM_ICC_MODULE_TYPE_NONE = 0x01;
    public static final int SYSTEM_ICC_MODULE_TYPE_TDA8023 = 0x02;
    public static final int SYSTEM_ICC_MODULE_TYPE_NCN8025 = 0x03;
    public static final int SYSTEM_ICC_MODULE_TYPE_THM38034 = 0x04;
    public static final int SYSTEM_ICC_MODULE_TYPE_UNKNOW = 0x0;

    /**
     * Unlock mode values for setSpUnlockMode, which sends the low byte under
     * SYSTEM_INFO_TAG_UNLOCK_MODE.
     */
    public static final int SYSTEM_UNLOCK_MODE_SIMPLE = 0x01;
    public static final int SYSTEM_UNLOCK_MODE_AL_OR_AR = 0x02;
    public static final int SYSTEM_UNLOCK_MODE_AL = 0x03;
    public static final int SYSTEM_UNLOCK_MODE_AR = 0x04;
    public static final int SYSTEM_UNLOCK_MODE_AL_AND_AR = 0x05;

    private PosAccessoryManager(){
        mListeners = new CopyOnWriteArrayList<EventListener>();
        //initialize EventHandler & AccessoryListener for interaction with PosAccessoryService
        {
            Looper looper;
            // Prefers the calling thread's Looper so listener callbacks run on that thread; falls
            // back to the main Looper.
            if ((looper = Looper.myLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }

        // Created even with no handler; its callbacks check mEventHandler for null before posting.
        mAccessoryListener = new AccessoryListener();
    }

    public static PosAccessoryManager getDefault() {
        return mInstance;
    }

    /**
     * Looks the binder up again on every call rather than caching it, so each request reaches
     * whatever instance the service manager currently holds under this name.
     */
    private IPosAccessoryService getService() {
        return IPosAccessoryService.Stub.asInterface(ServiceManager.getService("com.pos.service.accessory"));
    }

    public void setDateTime(byte[] date) {
        try {
            getService().setDateTime(date);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public byte[] getDateTime() {
        try {
            return getService().getDateTime();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSpVersion() {
        try {
            // Unlike the other version getters, this one first runs PosUtils.checkVersion with
            // this class's tag before querying the service.
            PosUtils.checkVersion(TAG);
            return getService().getSpVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getApVersion() {
        try {
            return getService().getApVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getSdkVersion() {
        try {
            return getService().getSdkVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * idx is passed through unchanged; the VERSION_TYPE_ constants are int codes of the kind this
     * parameter takes.
     */
    public String getVersion(int idx) {
        try {
            return getService().getVersion(idx);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;             
        }
    }

    public void setLed(int ledId, boolean light) {
        try {
            getService().setLed(ledId, light);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setLedFlash(int ledId, int onTime, int offTime) {
        try {
            getService().setLedFlash(ledId, onTime, offTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBeep(boolean beepState, int freq, int durationMs) {
        try {
            getService().setBeep(beepState, freq, durationMs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setRFRegister(int type, int addr, int value) {
        try {
            getService().setRFRegister(type, addr, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Methods taking a PosByteArray resp let the service fill in the reply bytes, while the int
     * return is the status, with -1 also used here for a remote failure.
     */
    public int getRFRegister(byte[] raw_cmd, PosByteArray resp) {
        try {
            return getService().getRFRegister(raw_cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getAttackedLogs(byte[] raw_cmd, PosByteArray resp) {
        try {
            return getService().getAttackedLogs(raw_cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int switchI2CInteractive(byte[] raw_cmd, PosByteArray resp) {
        try {
            return getService().switchI2CInteractive(raw_cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * isRespNeeded is forwarded as is; replies can also arrive later through onTransmitRawCmdRet
     * on registered listeners.
     */
    public int transmitRawCmd(boolean isRespNeeded, byte[] raw_cmd, PosByteArray resp) {
        try {
            return getService().transmitRawCmd(isRespNeeded, raw_cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getRFRegisterValue(int cmd, int type) {
        try {
            return getService().getRFRegisterValue(cmd, type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setFactoryFlag(int type) {
        try {
            return getService().setFactoryFlag(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getFactoryFlag(int type) {
        try {
            return getService().getFactoryFlag(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int clearFactoryFlag(int type) {
        try {
            return getService().clearFactoryFlag(type);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setRFRegisterRaw(byte[] rawCmd) {
        try {
            return getService().setRFRegisterRaw(rawCmd);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setRFTempRegisterRaw(byte[] rawCmd) {
        try {
            return getService().setRFTempRegisterRaw(rawCmd);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getRFTempRegisterValueRaw(byte[] rawCmd, PosByteArray resp) {
        try {
            return getService().getRFTempRegisterValueRaw(rawCmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    public int setParameters(byte[] rawCmd, PosByteArray resp) {
        try {
            return getService().setParameters(rawCmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setProperty(String name, String value) {
        try {
            return getService().setProperty(name, value);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fetches the whole system-info block and extracts one TLV by tag. Returns -1 at once if resp
     * is null, otherwise the raw call's status. A status of 0 with no matching tag leaves resp
     * unchanged, so callers should check resp.buffer as well as the return code.
     */
    public int getSystemInfo(int tag, PosByteArray resp) {
        PosByteArray responseMsg = new PosByteArray();
        int ret_code = -1;

        if (resp == null) {
            PosLog.e(TAG, "getSystemInfo:: invalid parameters!");
            return ret_code;
        }

        // An empty raw command is sent, and the code treats the reply as a stream of TLV objects
        // holding all tags.
        ret_code = getSystemInfo(new byte[] {}, responseMsg);
        if (ret_code == 0 && null != responseMsg.buffer) {
            PosTlv posTlv = new PosTlv(responseMsg.buffer);
            while (posTlv.isValidObject()) {
                // Only the first object with the wanted tag is used; later duplicates are ignored
                // because of the break.
                if (posTlv.getTag() == tag) {
                    byte[] data = posTlv.getData();
                    // resp gets its own copy of the data, and len is set to match, so it does not
                    // share the parser's array.
                    resp.buffer = Arrays.copyOf(data, data.length);
                    resp.len = data.length;
                    break;
                }
                posTlv.nextObject();
            }
        }
        
        return ret_code;
    }

    public int getSystemInfo(byte[] rawCmd, PosByteArray resp) {
        try {
            return getService().getSystemInfo(rawCmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Overload without an SP index that asks the service directly, unlike setScannerLed(int,
     * boolean) which builds a TLV command for a chosen SP.
     */
    public int setScannerLed(boolean on) {
        try {
            return getService().setScannerLed(on);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int openCashbox() {
        try {
            return getService().openCashbox();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getSpVersionEx(int serialIdx) {
        try {
            return getService().getSpVersionEx(serialIdx);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int setParametersEx(int serialIdx, byte[] rawCmd, PosByteArray resp) {
        try {
            return getService().setParametersEx(serialIdx, rawCmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Encodes on as 1 and off as 0 in a one-byte value under tag 0x8F, then sends it through
     * setParametersEx with no response buffer.
     */
    public int setScannerLed(int sp_idx, boolean on) {
        byte[] cmd;
        int scannerFeatureTag = 0x8F;
        byte[] scannerFeatureData = new byte[] {(byte) (on ? 1 : 0)};

        cmd = PosTlv.constructTlvObject(scannerFeatureTag, scannerFeatureData);
        return setParametersEx(sp_idx, cmd, null);
    }

    /**
     * Sends two commands under tag 0x8F, first value {0x00, 0x00} and then {0x00, 0x01}, with a
     * 500 ms delay between them. The second is sent only when the first returns 0, so the result
     * is either the first non-zero code or the second command's code. The calling thread blocks
     * during the delay.
     */
    public int openCashbox(int sp_idx) {
        byte[] cmd;
        int scannerFeatureTag = 0x8F;
        int ret_code = 0;

        cmd = PosTlv.constructTlvObject(scannerFeatureTag, new byte[] {0x00, 0x00});
        ret_code = setParametersEx(sp_idx, cmd, null);
        if (0 == ret_code) {
            PosUtils.delayms(500);
            ret_code = setParametersEx(sp_idx, PosTlv.constructTlvObject(scannerFeatureTag, new byte[] {0x00, 0x01}), null);
        }
        return ret_code;
    }

    public int transmitRawCmdEx(int sp_idx, boolean isRespNeeded, byte[] raw_cmd, PosByteArray resp) {
        try {
            return getService().transmitRawCmdEx(sp_idx, isRespNeeded, raw_cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a TLV whose tag is the register type and whose value width depends on that type, then
     * writes it through setRFTempRegisterRaw. idx is used only for types A, B and F. Any
     * exception, remote or from TLV building, is printed and yields -1.
     */
    public int setRFTempRegister(int cmdType, int idx, int value) {
        byte[] cmd;
        int ret_code = -1;

        PosLog.d(TAG, "setRFTempRegister cardType=0x" + Integer.toHexString(cmdType)
                +", address= 0x"+ Integer.toHexString(idx) + ", value=0x"+ Integer.toHexString(value));
        try {
            if (cmdType == PosAccessoryManager.RF_REGISTER_TYPE_A
                || cmdType == PosAccessoryManager.RF_REGISTER_TYPE_B
                || cmdType == PosAccessoryManager.RF_REGISTER_TYPE_F ) {
                // Shift binds tighter than OR, so the address goes in the high byte: idx 0x12 with
                // value 0x34 gives 0x1234, which is then sent as a 16-bit short.
                value = idx << 8 | value;
                cmd = PosTlv.constructTlvObject(cmdType, (short)value);
            }
            else if(cmdType == PosAccessoryManager.RF_REGISTER_CACHE_BUF_SIZE) {
                // The cache buffer size is sent as a full int and must be tested before the range
                // below, which also contains its code.
                cmd = PosTlv.constructTlvObject(cmdType, value);
            }
            else if(cmdType >= PosAccessoryManager.RF_REGISTER_TYPE_A_OCCV
                && cmdType <= PosAccessoryManager.RF_REGISTER_TYPE_F_ANTENNA_GAIN) {
                // The OCCV, MICV, sensitivity and antenna-gain codes from 0x31 to 0x3C take a
                // one-byte value, so value 0x1FF is sent as 0xFF.
                cmd = PosTlv.constructTlvObject(cmdType, (byte)value);
            }
            else {
                // Every other code, including the carrier, polling and modulation commands, is
                // sent with an int value.
                cmd = PosTlv.constructTlvObject(cmdType, value);
            }

            ret_code = setRFTempRegisterRaw(cmd);
            // A failure is logged but still returned, so the caller sees the service's status
            // code.
            if (0 != ret_code) {
                PosLog.e(TAG, "setRFTempRegister:: failed!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret_code;
    }

    /**
     * Reads back one temporary RF register value by fetching the whole temporary register set
     * (null command) and scanning its TLV objects for cmdType. It returns the decoded value on a
     * hit, the service's non-zero status on failure, and the status (0) when nothing matches, so a
     * value of 0 is ambiguous. It calls the service directly rather than through the wrapper.
     */
    public int getRFTempRegisterValue(int cmdType, int idx) {
        int ret_code = -1;
        PosByteArray response = new PosByteArray();

        try {
            ret_code = getService().getRFTempRegisterValueRaw(null, response);
            if (0 != ret_code) {
                return ret_code;
            }

            PosTlv posTlv = new PosTlv(response.buffer);
            while (posTlv.isValidObject()) {
                if (posTlv.getTag() == cmdType) {
                    byte[] responseValue = posTlv.getData();

                    switch (cmdType) {
                        case PosAccessoryManager.RF_REGISTER_TYPE_A:
                        case PosAccessoryManager.RF_REGISTER_TYPE_B:
                        case PosAccessoryManager.RF_REGISTER_TYPE_F:
                            // data is a list of (address, value) pairs
                            for (int i = 0; i < responseValue.length; i = i + 2) {
                                // Addresses and values are compared as unsigned bytes. For
                                // example, data {0x10, 0x55, 0x12, 0x80} with idx 0x12 matches the
                                // second pair and returns 0x80, which is 128.
                                if ((0xFF & (int)responseValue[i]) == idx) {
                                    return 0xFF & (int)responseValue[i + 1];
                                }
                            }
                            // No matching address inside this tag: the scan goes on to later TLV
                            // objects, so a later object with the same tag can still match.
                            break;
                        default:
                            // Non-pair registers are decoded by length: one byte as unsigned, two
                            // or four bytes as big-endian numbers. Any other length is logged and
                            // skipped, and the scan continues.
                            switch(responseValue.length) {
                                case 1:
                                    return 0xFF & (int)responseValue[0];
                                case 2:
                                    return (int)PosUtils.bytesToShortBe(responseValue);
                                case 4:
                                    return PosUtils.bytesToIntBe(responseValue);
                                default:
                                    PosLog.e(TAG, "getRFTempRegisterValue:: Parse value length error, len= "
                                        + responseValue.length);
                                    break;
                            }
                            break;
                    }
                }
                posTlv.nextObject();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret_code;
    }

    public int setSpCmdTimeout(long timeout) {
        // Applies to the first SP only; use the sp_idx overload for the second.
        return setSpCmdTimeout(SP_INDEX_1, timeout);
    }

    public int setSpCmdTimeout(int sp_idx, long timeout) {
        try {
            return getService().setSpCmdTimeout(sp_idx, timeout);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int setSpPsamModuleInfo(int icc_module_type) {
        // Defaults both the SP index and the slot, using slot 1 on the first SP.
        return setSpPsamModuleInfo(SP_INDEX_1, 1, icc_module_type);
    }

    public int setSpPsamModuleInfo(int slot, int icc_module_type) {
        return setSpPsamModuleInfo(SP_INDEX_1, slot, icc_module_type);
    }

    /**
     * Builds an inner TLV (SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, module type byte) and prefixes it with
     * the slot byte. It wraps that in an outer SYSTEM_INFO_TAG_SYSTEM_INFO TLV and sends it with
     * setSpSystemInfo. The first TLV built here is used only for its length; the array is then
     * replaced by one a byte longer.
     */
    public int setSpPsamModuleInfo(int sp_idx, int slot, int icc_module_type) {
        byte[] cmd;
        byte[] tempCmd = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte)(icc_module_type & 0xff));
        int tempCmdLen = tempCmd.length + 1;
        int iccSystemInfoTag = SYSTEM_INFO_TAG_SYSTEM_INFO;

        tempCmd = new byte[tempCmdLen];
        tempCmd[0] = (byte)(slot & 0xff);
        // The inner TLV is rebuilt and copied after the slot byte, so its length must match the
        // one measured above for the copy to fill the array exactly.
        System.arraycopy(PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte)(icc_module_type & 0xff)), 0, tempCmd, 1, tempCmdLen - 1);

        cmd = PosTlv.constructTlvObject(iccSystemInfoTag, tempCmd);
        return setSpSystemInfo(sp_idx, cmd);
    }

    public int setSpIccModuleInfo(int icc_module_type) {
        return setSpIccModuleInfo(SP_INDEX_1, icc_module_type);
    }

    /**
     * Builds the same command as setSpPsamModuleInfo, except the leading slot byte is fixed at 0.
     */
    public int setSpIccModuleInfo(int sp_idx, int icc_module_type) {
        byte[] cmd;
        byte[] tempCmd = PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte)(icc_module_type & 0xff));
        int tempCmdLen = tempCmd.length + 1;
        int iccSystemInfoTag = SYSTEM_INFO_TAG_SYSTEM_INFO;

        tempCmd = new byte[tempCmdLen];
        tempCmd[0] = 0;
        System.arraycopy(PosTlv.constructTlvObject(SYSTEM_INFO_TAG_SYSTEM_INFO_ICC, (byte)(icc_module_type & 0xff)), 0, tempCmd, 1, tempCmdLen - 1);

        cmd = PosTlv.constructTlvObject(iccSystemInfoTag, tempCmd);
        return setSpSystemInfo(sp_idx, cmd);
    }

    public int setSpUnlockMode(int mode) {
        return setSpUnlockMode(SP_INDEX_1, mode);
    }

    public int setSpUnlockMode(int sp_idx, int mode) {
        int unlockInfoTag = SYSTEM_INFO_TAG_UNLOCK_MODE;
        byte[] cmd;

        cmd = PosTlv.constructTlvObject(unlockInfoTag, (byte)(mode & 0xff));
        return setSpSystemInfo(sp_idx, cmd);
    }

    public int setSpSystemInfo(byte[] systemInfo) {
        return setSpSystemInfo(SP_INDEX_1, systemInfo);
    }

    public int setSpSystemInfo(int sp_idx, byte[] systemInfo) {
        try {
            return getService().setSpSystemInfo(sp_idx, systemInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Adds a listener once; null and duplicates are ignored. When the service manager reports no
     * multi-user callback support, existing listeners are discarded first, so only the newest one
     * remains. The binder callback is registered with the service whenever the list holds exactly
     * one listener after the add, which in the single-listener mode is every successful call.
     */
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG) {
                PosLog.d(TAG, "registerListener listener= " + listener);
            }
            // contains and add both run under the list lock, so two threads cannot add the same
            // listener twice.
            if (listener != null && !mListeners.contains(listener)) {
                if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
                    mListeners.clear();
                }
                mListeners.add(listener);
                if (mListeners.size() == 1) {
                    try {
                        getService().registerListener(mAccessoryListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Removes the listener, which is a no-op if it was not registered, and detaches the binder
     * callback from the service once the list is empty. That happens even when the list was
     * already empty before this call.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG) {
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        }
        synchronized (mListeners) {
            mListeners.remove(listener);
            if (mListeners.size() == 0) {
                try {
                    getService().unregisterListener(mAccessoryListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks run on EventHandler's Looper thread, not on the binder thread where the service
     * delivers them; every listener receives this manager as its first argument.
     */
    public interface EventListener {
        void onInfo(PosAccessoryManager manager, int type, int value);
        void onError(PosAccessoryManager manager, int error_code, int error_source);
        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] rawRet);
    }

    /**
     * Replays service events queued by AccessoryListener on the Looper chosen in the constructor.
     */
    private class EventHandler extends Handler
    {
        private PosAccessoryManager mAccessoryManager;

        public EventHandler(PosAccessoryManager manager, Looper looper) {
            super(looper);
            this.mAccessoryManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case ACCESSORY_MSG_ONINFO:
                    // Holding the list lock for the whole loop makes register and unregister wait
                    // until every listener has been called for this event.
                    synchronized (mListeners) {
                        for(EventListener listener : mListeners) {
                            // Each listener is called in its own try block, so an exception from
                            // one is logged and the rest still get the event.
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onInfo listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                listener.onInfo(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case ACCESSORY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for(EventListener listener : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onError listener= " + listener + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                listener.onError(mAccessoryManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET:
                    synchronized (mListeners) {
                        for(EventListener listener : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onTransmitRawCmdRet listener= " + listener );
                                }
                                // The byte array from the service is passed to every listener as
                                // the same reference, so a listener that modifies it affects those
                                // called after it.
                                listener.onTransmitRawCmdRet(mAccessoryManager, (byte[])msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onTransmitRawCmdRet failed", e);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //implement IPosAccessoryListener.aidl with AccessoryListener
    private class AccessoryListener extends IPosAccessoryListener.Stub {
        @Override
        public void onInfo(int info_type, int info_value) {
            if (mEventHandler != null) {
                //forward the service event to EventHandler
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONINFO, info_type, info_value));
            }
        }

        @Override
        public void onError(int err_code, int err_source) {
            if (mEventHandler != null) {
                //forward the service event to EventHandler
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONERROR, err_code, err_source));
            }
        }

        @Override
        public void onTransmitRawCmdRet(byte[] rawRet) {
            if (mEventHandler != null) {
                //forward the service event to EventHandler
                mEventHandler.sendMessage(mEventHandler.obtainMessage(ACCESSORY_MSG_ONTRANSMIT_RAW_CMD_RET, rawRet));
            }
        }
    }
}
