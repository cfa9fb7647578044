/*
 * Client-side wrapper around a security service that it looks up by name in the Android service
 * manager. Nearly every public method forwards its arguments to the matching remote call and turns
 * a RemoteException into -1, false, 0 or null. A few methods first XOR an IV into the input or
 * output around CBC calculations and MAC requests. Events come back through a Binder stub that
 * reposts each one as a Message to a Handler, and the Handler calls every registered EventListener
 * on its looper's thread. One shared instance is built when the class loads; it registers the stub
 * with the service and creates the Binder token that the interactive calls pass along.
 */
package com.pos.sdk.security;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;

public class PosSecurityManager {

    private static final String TAG = "PosSecurityManager";

    private static final boolean DEBUG = PosConstants.DEBUG;

    /**
     * Key type codes passed as plain ints. The values jump from 6 to 9 and then to 0x10 and 0x11,
     * so they cannot be treated as a contiguous range or as array indexes.
     */
    public static final int PED_TLK = 1;
    public static final int PED_TMK = 2;
    public static final int PED_TPK = 3;
    public static final int PED_TAK = 4;
    public static final int PED_TDK = 5;
    public static final int PED_TEK = 6;
    public static final int PED_TTK = 9;
    public static final int PED_TIK = 0x10;
    public static final int PED_TRK = 0x11;

    /**
     * Calculation modes for PedCalDes, in three families: 0..3, 0x10..0x13 (AES) and 0x20..0x23
     * (SM4). In each family the lowest bit separates ENC (1) from DEC (0), and adding 2 gives the
     * CBC variant. For example, 0x20 + 2 + 1 = 0x23, SM4 CBC encrypt. PedCalDes matches the three
     * CBC_DEC and three CBC_ENC values to do its local IV step.
     */
    public static final int PED_CALC_DES_MODE_ECB_DEC = 0;
    public static final int PED_CALC_DES_MODE_ECB_ENC = 1;
    public static final int PED_CALC_DES_MODE_CBC_DEC = 2;
    public static final int PED_CALC_DES_MODE_CBC_ENC = 3;
    public static final int PED_CALC_DES_MODE_SM4_ECB_DEC = 0x20;
    public static final int PED_CALC_DES_MODE_SM4_ECB_ENC = 0x21;
    public static final int PED_CALC_DES_MODE_SM4_CBC_DEC = 0x22;
    public static final int PED_CALC_DES_MODE_SM4_CBC_ENC = 0x23;
    public static final int PED_CALC_DES_MODE_AES_ECB_DEC = 0x10;
    public static final int PED_CALC_DES_MODE_AES_ECB_ENC = 0x11;
    public static final int PED_CALC_DES_MODE_AES_CBC_DEC = 0x12;
    public static final int PED_CALC_DES_MODE_AES_CBC_ENC = 0x13;

    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_0 = 0;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_1 = 1;
    public static final int PED_PINBLOCK_TPK_FMT_ISO9564_2 = 2;
    public static final int PED_PINBLOCK_TPK_FMT_HKEPS = 3;

    /**
     * DUKPT PIN block formats whose names end in KSN_INC. They use the same order as the TPK
     * formats above, 0 to 3.
     */
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC = 0;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1_KSN_INC = 1;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2_KSN_INC = 2;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS_KSN_INC = 3;

    /**
     * The same four DUKPT formats without KSN_INC, each with 0x20 added. For example, ISO9564_1 is
     * 1 in the set above and 0x21 here.
     */
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_0 = 0x20;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_1 = 0x21;
    public static final int PED_PINBLOCK_DUKPT_FMT_ISO9564_2 = 0x22;
    public static final int PED_PINBLOCK_DUKPT_FMT_HKEPS = 0x23;

    public static final int PED_PINBLOCK_FETCH_MODE_TPK = 1;
    public static final int PED_PINBLOCK_FETCH_MODE_DUKPT = 2;

    public static final int PED_PINBLOCK_KEYBOARD_INPUT = 0x51;
    public static final int PED_PINBLOCK_KEYBOARD_SHOW = 0x55;

    /**
     * Only UNKNOW is negative. The other three statuses count up from 0.
     */
    public static final int SP_STATUS_UNKNOW = -1;
    public static final int SP_STATUS_OK = 0;
    public static final int SP_STATUS_TRIGGERED = 1;
    public static final int SP_STATUS_LOCK = 2;

    /**
     * Self-check masks are single bits, so they can be ORed together for SysHwSelfCheck. For
     * example, MAG | ICC = 3 and MAG | PICC | KEY = 0x15. ALL sets the low eight bits, which
     * covers all five named bits and three more.
     */
    public static final int HW_SELF_CHECK_MASK_MAG = 1;
    public static final int HW_SELF_CHECK_MASK_ICC = 2;
    public static final int HW_SELF_CHECK_MASK_PICC = 4;
    public static final int HW_SELF_CHECK_MASK_FLASH = 8;
    public static final int HW_SELF_CHECK_MASK_KEY = 0x10;
    public static final int HW_SELF_CHECK_MASK_ALL = 0xFF;

    public static final int PED_VERIFY_PIN_TYPE_PLAIN = 0x86;
    public static final int PED_VERIFY_PIN_TYPE_CIPHER = 0x87;

    public static final int PED_PINBLOCK_RET_TYPE_DEFAULT = 0x83;
    public static final int PED_PINBLOCK_RET_TYPE_PSAM = 0x92;

    /**
     * Key-manage commands. Each of the first three has a _NEW counterpart four higher (0x80 to
     * 0x84, 0x81 to 0x85, 0x82 to 0x86). KEEP_STATE, at 0x83, has none.
     */
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY = 0x80;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY = 0x81;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY = 0x82;
    public static final int PED_KEY_MANAGE_CMD_KEEP_STATE = 0x83;
    public static final int PED_KEY_MANAGE_CMD_UNLOCK_TERMINAL_KEY_NEW = 0x84;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_A_KEY_NEW = 0x85;
    public static final int PED_KEY_MANAGE_CMD_ADMIN_B_KEY_NEW = 0x86;

    public static final int PED_WRITE_KEY_RESULT_OK = 0;
    public static final int PED_WRITE_KEY_RESULT_ERROR_EMPTY = 1;
    public static final int PED_WRITE_KEY_RESULT_ERROR_WRITE = 2;
    public static final int PED_WRITE_KEY_RESULT_ERROR_CHECK = 3;

    public static final int PED_WRITE_KEY_TYPE_SN = 1;
    public static final int PED_WRITE_KEY_TYPE_WK = 2;

    /**
     * Key-manage error codes. None of them equals -1, so they cannot be confused with the -1 these
     * wrappers return when the remote call itself fails.
     */
    public static final int PED_KEY_MANAGE_ERROR_CHANGE_PASSWD = 0xFE9F;
    public static final int PED_KEY_MANAGE_ERROR_PASSWD = 0xFEA0;
    public static final int PED_KEY_MANAGE_ERROR_TRY_PASSWD_EXCEED = 0xFE9E;

    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA1 = 0;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA1024_SHA256 = 1;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA1 = 2;
    public static final int PED_REMOTE_UNLOCK_ALG_RSA2048_SHA256 = 3;

    /**
     * Private Message.what codes. SecurityListener uses them to tag each incoming event, and
     * EventHandler.handleMessage uses them to choose which listener method to call. Each must stay
     * unique, and a code with no case in handleMessage is silently dropped.
     */
    private static final int SECURITY_MSG_ONINFO = 1;
    private static final int SECURITY_MSG_ONERROR = 2;
    private static final int SECURITY_MSG_ONKEYBOARD_SHOW = 3;
    private static final int SECURITY_MSG_ONKEYBOARD_INPUT = 4;
    private static final int SECURITY_MSG_ONPED_PINBLOCK_RET = 5;
    private static final int SECURITY_MSG_ONPED_VERIFY_PIN = 6;
    private static final int SECURITY_MSG_ONHW_SELFCHECK_RET = 7;
    private static final int SECURITY_MSG_ONHW_SENSOR_TRIGGERED = 8;
    private static final int SECURITY_MSG_ONPED_KEY_MANAGE = 9;

    /**
     * Created eagerly during class initialisation. The constructor therefore runs on whatever
     * thread first touches the class, and that thread's looper decides where events are delivered.
     */
    private static PosSecurityManager mInstance = new PosSecurityManager();

    /**
     * Every method is called by EventHandler on the looper thread chosen in the constructor, never
     * on a binder thread. The first argument is always the shared instance.
     */
    public interface EventListener {
        void onInfo(PosSecurityManager app, int arg1, int arg2);

        void onError(PosSecurityManager app, int arg1, int arg2);

        void onKeyboardShow(PosSecurityManager app, byte[] keyMap, int arg1);

        void onKeyboardInput(PosSecurityManager app, int keyValue);

        void onPedPinBlockRet(PosSecurityManager app, int errCode, byte[] pinblock);

        void onPedVerifyPin(PosSecurityManager app, int errCode, byte[] alghorithm);

        void onHwSelfCheckRet(PosSecurityManager app, int checkMask, int checkRet);

        void onHwSensorTriggered(PosSecurityManager app, int num, byte[] sensorValue, byte[] triggerTime);

        void onPedKeyManageRet(PosSecurityManager app, int retVal);
    }

    /**
     * Stays null when the constructor finds no looper at all. In that case every event the service
     * sends is discarded by SecurityListener.
     */
    private Handler mEventHandler;
    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot. The class also takes this list's
     * monitor around adding, clearing, removing and dispatching.
     */
    private java.util.concurrent.CopyOnWriteArrayList<EventListener> mListeners = new java.util.concurrent.CopyOnWriteArrayList<EventListener>();
    /**
     * The one stub handed to the service. It is registered in the constructor and again by
     * registerListener when the list reaches one entry.
     */
    private SecurityListener mSecurityListener;
    /**
     * A bare Binder created once per instance. The same object is passed with PIN entry, PIN
     * verification, PSAM PIN block, cancel, self-check and app-service-state calls, so the service
     * receives one consistent token from this process.
     */
    private IBinder mICallBack;

    /**
     * Asks the service manager on every call instead of caching the binder, so each wrapper
     * reaches whatever service is currently registered under that name.
     */
    private IPosSecurityService getService() {
        return IPosSecurityService.Stub.asInterface(ServiceManager.getService("com.pos.service.security"));
    }

    private PosSecurityManager() {
        // Prefers the constructing thread's looper, so callbacks run on that thread.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            // Falls back to the main looper when the constructing thread has none, for example a
            // plain worker thread.
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }
        mICallBack = new Binder();
        mSecurityListener = new SecurityListener();
        try {
            // Registers the stub at construction, before any EventListener exists. Events that
            // arrive while the list is empty are posted and then reach nobody.
            getService().registerListener(mSecurityListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        PosUtils.checkVersion(TAG);

    }

    /**
     * Always returns the single instance created at class load; there is no other way to obtain
     * one.
     */
    public static PosSecurityManager getDefault() {
        return mInstance;
    }

    /**
     * Runs a calculation with a PED key. For the CBC modes the IV is XORed here:
     * into the input before encryption, into the output after decryption.
     *
     * @param keyIndex index of the key to use
     * @param mode     calculation mode (PED_CALC_DES_MODE_*)
     * @param dataIn   the input data
     * @param iv       initial vector for the CBC modes, may be null
     * @param dataOut  the result of the calculation
     * @return the service result, or -1 if the service call fails
     */
    public int PedCalDes(int keyIndex, int mode, byte[] dataIn, byte[] iv, PosByteArray dataOut) {
        int ret = -1;
        int len = 0;
        switch (mode) {
            // For the three CBC decrypt modes the service runs first. The IV is applied only when
            // it returns 0 and both iv and dataOut exist. The loop covers the shorter of iv and
            // dataOut.len: a 16-byte iv with dataOut.len 8 changes bytes 0..7 only.
            case PED_CALC_DES_MODE_CBC_DEC:
            case PED_CALC_DES_MODE_SM4_CBC_DEC:
            case PED_CALC_DES_MODE_AES_CBC_DEC:
                ret = PedCalDes(keyIndex, mode, dataIn, dataOut);
                if (ret == 0 && iv != null && dataOut != null) {
                    len = iv.length > dataOut.len ? dataOut.len : iv.length;
                    for (int i = 0; i < len; i++) {
                        dataOut.buffer[i] ^= iv[i];
                    }
                }
                break;
            case PED_CALC_DES_MODE_CBC_ENC:
            case PED_CALC_DES_MODE_SM4_CBC_ENC:
            case PED_CALC_DES_MODE_AES_CBC_ENC:
                // For the three CBC encrypt modes the caller's dataIn array is changed in place
                // before the service call, and it still holds the XORed bytes afterwards. Passing
                // the same array again would XOR it a second time. With a 4-byte dataIn and an
                // 8-byte iv, only bytes 0..3 change.
                if (iv != null && dataIn != null) {
                    len = iv.length > dataIn.length ? dataIn.length : iv.length;
                    for (int i = 0; i < len; i++) {
                        dataIn[i] ^= iv[i];
                    }
                }
                ret = PedCalDes(keyIndex, mode, dataIn, dataOut);
                break;
            // Every other mode goes to the service with no IV handling here, so an iv passed with
            // those modes is ignored.
            default:
                ret = PedCalDes(keyIndex, mode, dataIn, dataOut);
                break;
        }
        return ret;
    }

    /**
     * Base overload that sends the data to the service as it is, with no IV handling. The
     * five-argument form delegates here in every mode.
     */
    public int PedCalDes(int keyIndex, int mode, byte[] dataIn, PosByteArray dataOut) {
        try {
            return getService().PedCalDes(keyIndex, mode, dataIn, dataOut);
        } catch (RemoteException e) {
           e.printStackTrace();
        }
        return -1;
    }

    public int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        try {
            return getService().PedWriteKey(keyInfo, kcvInfo);
        } catch (RemoteException e) {
           e.printStackTrace();
        }
        return -1;
    }

    public int PedWriteTIK(int keyIndex, int mode, int len, byte[] keyIn, byte[] iccSn, PedKcvInfo kcvNo) {
        try {
            return getService().PedWriteTIK(keyIndex, mode, len, keyIn, iccSn, kcvNo);
        } catch (RemoteException e) {
           e.printStackTrace();
        }
        return -1;
    }

    /**
     * Forwards mICallBack along with the PIN parameters. The return value reports only the remote
     * call, or -1 if it threw.
     */
    public int PedGetPinBlock(int mode, int keyIndex, int dukptMode, int first_out_time_ms, byte[] param, String pan) {
        try {
            return getService().PedGetPinBlock(mode, keyIndex, dukptMode, first_out_time_ms, param, pan, mICallBack);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike PedCalDes, the IV is XORed into dataIn for any mode, before the service is asked.
     * dataIn is modified in place even if the remote call then fails. A 16-byte dataIn with an
     * 8-byte iv changes bytes 0..7.
     */
    public int PedGetMac(int mode, int keyIndex, byte[] dataIn, byte[] iv, PosByteArray macOut) {
        if ((iv != null) && (dataIn != null)) {
            int len = (iv.length > dataIn.length) ? dataIn.length : iv.length;
            for (int i = 0; i < len; i++) {
                dataIn[i] ^= iv[i];
            }
        }
        return PedGetMac(mode, keyIndex, dataIn, macOut);

    }

    /**
     * Base MAC overload that sends dataIn to the service as it is; the IV form above delegates
     * here.
     */
    public int PedGetMac(int mode, int keyIndex, byte[] dataIn, PosByteArray macOut) {
        try {
            return getService().PedGetMac(mode, keyIndex, dataIn, macOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same in-place XOR of the first min(iv.length, dataIn.length) bytes as PedGetMac. The
     * caller's dataIn is altered before the DUKPT request is sent.
     */
    public int PedGetMacDukpt(int keyIndex, int dukptMode, byte[] dataIn, byte[] iv, PosByteArray ksn, PosByteArray macOut) {
        if ((iv != null) && (dataIn != null)) {
            int len = (iv.length > dataIn.length) ? dataIn.length : iv.length;
            for (int i = 0; i < len; i++) {
                dataIn[i] ^= iv[i];
            }
        }
        return PedGetMacDukpt(keyIndex, dukptMode, dataIn, ksn, macOut);
    }

    /**
     * Base DUKPT MAC overload. The service fills ksn and macOut, which are passed through as they
     * are.
     */
    public int PedGetMacDukpt(int keyIndex, int dukptMode, byte[] dataIn, PosByteArray ksn, PosByteArray macOut) {
        try {
            return getService().PedGetMacDukpt(keyIndex, dukptMode, dataIn, ksn, macOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends mICallBack with the request. The plain and cipher variants differ only in the RSA key
     * structure the cipher form also passes.
     */
    public int PedVerifyPlainPin(int type, int first_out_time, int timeout, String param) {
        try {
            return getService().PedVerifyPlainPin(type, first_out_time, timeout, param, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedVerifyCipherPin(int type, int first_out_time, int timeout, String param, PedRsaPinKey rsaKeyStuct) {
        try {
            return getService().PedVerifyCipherPin(type, first_out_time, timeout, param, rsaKeyStuct, mICallBack);
        } catch (RemoteException e) {
           e.printStackTrace();
        }
        return -1;
    }

    public int PedGetKcv(int type, int mode, PedKcvInfo kcvInfo, PosByteArray kcvOut) {
        try {
            return getService().PedGetKcv(type, mode, kcvInfo, kcvOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedWriteKeyVar(int mode, int keyIndex, byte[] keyInfo) {
        try {
            return getService().PedWriteKeyVar(mode, keyIndex, keyInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedSetIntervalTime(int type, int time) {
        try {
            return getService().PedSetIntervalTime(type, time);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedSetKeyTag(byte[] info) {
        try {
            return getService().PedSetKeyTag(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedErase() {
        try {
            return getService().PedErase();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedWriteRsaKey(int length, byte[] rsaKeyInfo, byte[] exp) {
        try {
            return getService().PedWriteRsaKey(length, rsaKeyInfo, exp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedRsaRecover(int length, byte[] rsaInfo, PosByteArray rsaOut) {
        try {
            return getService().PedRsaRecover(length, rsaInfo, rsaOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedDukptDes(int keyIndex, int mode, byte[] header, int dataLen, byte[] dataIn, PosByteArray ipek, PosByteArray dataOut) {
        try {
            return getService().PedDukptDes(keyIndex, mode, header, dataLen, dataIn, ipek, dataOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedGetDukptKsn(int keyIndex, PosByteArray ksn) {
        try {
            return getService().PedGetDukptKsn(keyIndex, ksn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedDukptIncreaseKsn(int keyIndex) {
        try {
            return getService().PedDukptIncreaseKsn(keyIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedGetRandom(int len, PosByteArray random) {
        try {
            return getService().PedGetRandom(len, random);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Also carries mICallBack, the same token as PedGetPinBlock and PedCancelPinBlock.
     */
    public int PedGetPsamPinBlock(int cskeyIndex, int psamNo, int outTime, byte[] cpuBefor, String pan, byte[] cpuAfter) {
        try {
            return getService().PedGetPsamPinBlock(cskeyIndex, psamNo, outTime, cpuBefor, pan, cpuAfter, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedKeyManage(int type) {
        try {
            return getService().PedKeyManage(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends only the shared token, so it has no way to single out one request among those this
     * process started.
     */
    public int PedCancelPinBlock() {
        try {
            return getService().PedCancelPinBlock(mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedSetKeyLayout(byte[] keyLayout, int kbVersion) {
        try {
            return getService().PedSetKeyLayout(keyLayout, kbVersion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SysSensorCheck(byte[] state, PosByteArray sensor_num) {
        try {
            return getService().SysSensorCheck(state, sensor_num);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SysActSecurityFun(byte[] key_manage, PosByteArray ret) {
        try {
            return getService().SysActSecurityFun(key_manage, ret);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * mask is any OR of the HW_SELF_CHECK_MASK_* bits, sent with mICallBack.
     */
    public int SysHwSelfCheck(int mask) {
        try {
            return getService().SysHwSelfCheck(mask, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns nothing, so a failed remote call is visible only in the printed stack trace.
     */
    public void SysSetAppServiceState(boolean on) {
        try {
            getService().SysSetAppServiceState(on, mICallBack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when the service reports false and when the call fails, so the two cannot
     * be told apart.
     */
    public boolean SysGetAppServiceState() {
        try {
            return getService().SysGetAppServiceState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A failed call leaves no trace for the caller beyond the printed stack trace.
     */
    public void SysSetWriteKeyResult(int result) {
        try {
            getService().SysSetWriteKeyResult(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int SysGetWriteKeyResult() {
        try {
            return getService().SysGetWriteKeyResult();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmTransmitData(byte[] rk, PosByteArray cipher) {
        try {
            return getService().GmTransmitData(rk, cipher);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM2Encrypt(byte[] pubKey, byte[] data, PosByteArray out) {
        try {
            return getService().GmSM2Encrypt(pubKey, data, out);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM2Decrypt(byte[] inData, byte[] offset, PosByteArray priKey) {
        try {
            return getService().GmSM2Decrypt(inData, offset, priKey);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM2Sign(byte[] wid, byte[] priKey, PosByteArray offset) {
        try {
            return getService().GmSM2Sign(wid, priKey, offset);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM2Verify(byte[] inData, byte[] offset, byte[] pubKey) {
        try {
            return getService().GmSM2Verify(inData, offset, pubKey);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM2Digest(byte[] pubKey, byte[] aid, byte[] message, PosByteArray out) {
        try {
            return getService().GmSM2Digest(pubKey, aid, message, out);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GmSM3Digest(byte[] message, PosByteArray out) {
        try {
            return getService().GmSM3Digest(message, out);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null when the remote call fails.
     */
    public String GmGetVersion() {
        try {
            return getService().GmGetVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int PedSetKeyEntry(String keyALIAS, byte[] keyInfo) {
        try {
            return getService().PedSetKeyEntry(keyALIAS, keyInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedGetKeyEntry(String keyALIAS, PosByteArray keyInfo) {
        try {
            return getService().PedGetKeyEntry(keyALIAS, keyInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SysRemoteUnlockReq(int alg, PosByteArray suuid) {
        try {
            return getService().SysRemoteUnlockReq(alg, suuid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int SysRemoteUnlockRsp(int alg, byte[] retData) {
        try {
            return getService().SysRemoteUnlockRsp(alg, retData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int PedDeleteKeyEntry(String keyALIAS) {
        try {
            return getService().PedDeleteKeyEntry(keyALIAS);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null on a failed call, which callers must check before iterating.
     */
    public String[] PedListKeyEntry(String keyALIAS) {
        try {
            return getService().PedListKeyEntry(keyALIAS);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 on a failed call, the same value a zero-size entry would give.
     */
    public long PedGetKeyEntrySize(String keyALIAS) {
        try {
            return getService().PedGetKeyEntrySize(keyALIAS);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int GmGetInfo(byte[] keyInfo, PosByteArray info) {
        try {
            return getService().GmGetInfo(keyInfo, info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Void like SysSetWriteKeyResult; a remote failure is only printed. The type argument is sent
     * along with result.
     */
    public void PedSetWriteKeyResult(int type, int result) {
        try {
            getService().PedSetWriteKeyResult(type, result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public int PedGetWriteKeyResult(int type) {
        try {
            return getService().PedGetWriteKeyResult(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Returns null when the remote call fails.
     */
    public PedKeyInfo[] PedGetWriteKeyInfo() {
        try {
            return getService().PedGetWriteKeyInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike PedCalDes, the key and IV travel to the service as they are. No local XOR is done
     * here.
     */
    public int PedCalcDesEx(int algrithm, byte[] kek, byte[] iv, byte[] dataIn, PosByteArray dataOut) {
        try {
            return getService().PedCalcDesEx(algrithm, kek, iv, dataIn, dataOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Adds a listener under the list's monitor. How many listeners may coexist depends on
     * PosServiceManager's multi-user setting.
     */
    public void registerListener(EventListener listener) {
        synchronized (mListeners) {
            if (DEBUG) {
                PosLog.d(TAG, "registerListener listener= " + listener);
            }
            // A null or already-present listener is ignored entirely: no clear and no
            // re-registration.
            if ((listener != null) && (!mListeners.contains(listener))) {
                // Without multi-user callback support only one listener is kept. Registering B
                // while A is present leaves the list as just B.
                if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
                    mListeners.clear();
                }
                mListeners.add(listener);

                // Size 1 means this listener is now the only one, either the first ever or the
                // survivor of the clear above. In that case the stub is registered with the
                // service again.
                if (mListeners.size() == 1) {
                    try {
                        getService().registerListener(mSecurityListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Removing the last listener leaves the stub registered with the service. Later events are
     * still posted and then reach nobody.
     */
    public void unregisterListener(EventListener listener) {
        if (DEBUG) {
            PosLog.d(TAG, "unregisterListener listener= " + listener);
        }
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Runs on the looper given to it and turns each message from SecurityListener into calls on
     * the EventListener methods.
     */
    private class EventHandler extends Handler {

        /**
         * The instance passed as the first argument of every listener callback.
         */
        private PosSecurityManager mSecurityManager;

        public EventHandler(PosSecurityManager e, Looper looper) {
            super(looper);
            mSecurityManager = e;
        }

        /**
         * Each case holds the list's monitor for the whole loop, so registerListener and
         * unregisterListener on other threads wait until dispatch ends. A listener that registers
         * from inside a callback re-enters the same monitor, and the copy-on-write snapshot keeps
         * the running loop unchanged. An Exception from one listener is logged, and the loop goes
         * on to the next one. A what value with no matching case is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SECURITY_MSG_ONINFO:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onInfo listener= " + l
                                            + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                l.onInfo(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONERROR:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onError listener= " + l
                                            + ", msg.arg1= " + msg.arg1 + ", msg.arg2=" + msg.arg2);
                                }
                                l.onError(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONKEYBOARD_SHOW:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onKeyboardShow listener= " + l
                                            + ", msg.arg1= " + msg.arg1);
                                }
                                // obj carries the key map array and arg1 the count, as packed by
                                // SecurityListener.onKeyboardShow.
                                l.onKeyboardShow(mSecurityManager, (byte[]) msg.obj, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onKeyboardShow failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONKEYBOARD_INPUT:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onKeyboardInput listener= " + l
                                            + ", msg.arg1= " + msg.arg1);
                                }
                                l.onKeyboardInput(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onKeyboardInput failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_PINBLOCK_RET:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPedPinBlockRet listener= " + l
                                            + ", msg.arg1= " + msg.arg1);
                                }
                                // arg1 is the error code and obj the returned byte array.
                                l.onPedPinBlockRet(mSecurityManager, msg.arg1, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPedPinBlockRet failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_VERIFY_PIN:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPedVerifyPin listener= " + l
                                            + ", msg.arg1= " + msg.arg1);
                                }
                                l.onPedVerifyPin(mSecurityManager, msg.arg1, (byte[]) msg.obj);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPedVerifyPin failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONHW_SELFCHECK_RET:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onHwSelfCheckRet listener= " + l
                                            + ", msg.arg1= " + msg.arg1);
                                }
                                // arg1 is the mask that was checked and arg2 the result, matching
                                // the order obtainMessage was given.
                                l.onHwSelfCheckRet(mSecurityManager, msg.arg1, msg.arg2);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onHwSelfCheckRet failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONHW_SENSOR_TRIGGERED:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onHwSensorTriggered listener= " + l
                                            + ", triggered= " + msg.arg1);
                                }
                                // Reads the two arrays back by the same keys
                                // SecurityListener.onHwSensorTriggered wrote them under. Renaming
                                // a key on one side only would give null arrays here.
                                Bundle bunld = (Bundle) msg.obj;
                                byte[] sensorValue = bunld.getByteArray("sensorValue");
                                byte[] triggerTime = bunld.getByteArray("triggerTime");
                                l.onHwSensorTriggered(mSecurityManager, msg.arg1, sensorValue, triggerTime);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onHwSensorTriggered failed", e);
                            }
                        }
                    }
                    break;
                case SECURITY_MSG_ONPED_KEY_MANAGE:
                    synchronized (mListeners) {
                        for (EventListener l : mListeners) {
                            try {
                                if (DEBUG) {
                                    PosLog.d(TAG, "onPedKeyManageRet listener= " + l
                                            + ", triggered= " + msg.arg1);
                                }
                                l.onPedKeyManageRet(mSecurityManager, msg.arg1);
                            } catch (Exception e) {
                                PosLog.e(TAG, "Listener for onPedKeyManageRet failed", e);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Binder stub the service calls, so its methods run on binder threads. Each method packs its
     * arguments into a Message and posts it to mEventHandler, moving listener calls onto the
     * looper thread. When mEventHandler is null the event is discarded.
     */
    private class SecurityListener extends IPosSecurityListener.Stub {
        public void onInfo(int arg1, int arg2) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONINFO, arg1, arg2));
        }

        public void onError(int arg1, int arg2) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONERROR, arg1, arg2));
        }

        /**
         * count goes into arg1 and map into obj; arg2 is unused and set to 0.
         */
        public void onKeyboardShow(byte[] map, int count) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_SHOW, count, 0, map));
        }

        public void onKeyboardInput(int keyValue) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONKEYBOARD_INPUT, keyValue, 0));
        }

        /**
         * The error code goes into arg1 and the array into obj, where EventHandler reads them
         * back.
         */
        public void onPedPinBlockRet(int errCode, byte[] alghorithm) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_PINBLOCK_RET, errCode, 0, alghorithm));
        }

        public void onPedVerifyPin(int errCode, byte[] alghorithm) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_VERIFY_PIN, errCode, 0, alghorithm));
        }

        /**
         * Both values fit in arg1 and arg2, so no obj is needed.
         */
        public void onHwSelfCheckRet(int checkMask, int checkRet) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SELFCHECK_RET, checkMask, checkRet));
        }

        /**
         * A Message has room for only one object, so the two arrays travel in a Bundle and num in
         * arg1.
         */
        public void onHwSensorTriggered(int num, byte[] sensorValue, byte[] triggerTime) {
            if (mEventHandler != null) {
                Bundle bunld = new Bundle();
                bunld.putByteArray("sensorValue", sensorValue);
                bunld.putByteArray("triggerTime", triggerTime);
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONHW_SENSOR_TRIGGERED, num, 0, bunld));
            }
        }

        /**
         * The result value goes into arg1; arg2 is unused.
         */
        public void onPedKeyManageRet(int retVar) {
            if (mEventHandler != null)
                mEventHandler.sendMessage(mEventHandler.obtainMessage(SECURITY_MSG_ONPED_KEY_MANAGE, retVar, 0));
        }
    }
}
