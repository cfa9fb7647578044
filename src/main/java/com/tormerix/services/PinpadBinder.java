/*
 * Exposes the terminal's secure key store, PIN entry and crypto calls to WebView JavaScript and to
 * other callers, on top of PosSecurityManager and SpFunctions. Keys are grouped by area (1–60) and
 * key id (1–1000). Each load writes the key into a constant device slot and also saves its hex
 * text through KeyTools under getKeyIndex, so every later encrypt, decrypt, MAC or KCV call first
 * rebuilds the chain TLK → TMK → work key in the device. Work-key use can be limited to the
 * package names on a per-key owner list. The PIN methods register the inner PinEventListener,
 * which turns device callbacks into OnPinInputListener calls and EMV kernel results; ListenerLock,
 * isDukptKey, keyBoardMode, randomKeys and SpButtonNum carry state from the input call through the
 * layout callback to setPinpadLayout.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.utils.DES;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.PSAM;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.MacUtil;
import com.pos.sdk.security.PedKcvInfo;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import com.tormerix.utils.FileOperate;
import com.pos.sdk.utils.PosUtils;
import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import com.tormerix.define.Property;
import com.tormerix.pboc.PbocAppActivity;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * 密码器实现类
 */
@SuppressWarnings("unused")
public class PinpadBinder extends BaseService {
    /**
     * setPinpadMode accepts only these two values. Value 0 selects the branch in onKeyboardShow
     * and setPinpadLayout that shows the listener a sequential keypad and later maps its layout
     * back onto the device's own key order.
     */
    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    /**
     * These equal the keydata values 131, 134 and 135 that PinEventListener compares against when
     * it picks which EMV kernel result setter to call.
     */
    public static final int ONLINE_PIN = 0x83;
    public static final int OFFLINE_PIN = 0x86;
    public static final int OFFLINE_EN_PIN = 0x87;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String TAG = "AIDLPinpad";
    /**
     * 密码输入监听
     */
    private OnPinInputListener pinpad_listener = null;
    /**
     * Most key writes, DES operations, MAC and KCV requests go through this instance; the two
     * magnetic-track methods create their own local SpFunctions instead.
     */
    private SpFunctions spdev = new SpFunctions();
    //密码管理类对象
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();   //pos安全密钥管理
    /**
     * Shared transaction singleton. Its spVersion decides the layout size accepted by
     * setPinpadLayout, and its appPackageName is the name added to and checked against key owner
     * lists.
     */
    private GlobalTransData mPosApp = GlobalTransData.getInstance();    //基础交易数据
    /**
     * One listener object for every PIN entry. Each input method registers it, and the callbacks
     * that end an entry unregister it.
     */
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = MODE_RANDOM;  //0--native随机按键，1--sequence顺序不随机


    /**
     * Device key order copied by onKeyboardShow in mode 0. setPinpadLayout reads it in that mode,
     * so the layout call must come after the layout callback has fired.
     */
    private byte[] randomKeys = null;


    /**
     * Created and registered only on the branch of inputOnlinePinByArea that hands PIN entry to a
     * system pinpad service.
     */
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    /**
     * Sent as the beep extra of the system-service PIN intent; setPinpadBeep changes it.
     */
    private boolean beep = true;
    /**
     * Number of keys reported by the last onKeyboardShow. A value of 12 forces a 96-byte layout
     * and 13 a 104-byte one. At 0 (no callback yet) or any other count, the SP version check
     * decides the size.
     */
    private int SpButtonNum = 0;
    /**
     * onKeyboardShow sets this so that it handles only the first layout callback of an entry.
     * Every PIN input method clears it before it starts.
     */
    private boolean ListenerLock = false;
    /**
     * Chooses how onPedPinBlockRet reads the returned data. Only inputOnlinePinDukpt sets it to
     * true, and in that case the device bytes are forwarded as they are.
     */
    private boolean isDukptKey = false;
    /**
     * Receiver for the hardware sensor broadcast; the constructor registers it.
     */
    private sensorBroadcastReceiver receiver = null;
    /**
     * While this is false, LoadKeySM4 passes 32 as the fifth PedWriteKey argument instead of 0.
     */
    private boolean ifDebufSN = false;
    /**
     * Transformation string handed to Cipher.getInstance by encryptByRSA and decryptByRSA.
     * setRsaAlgPaddingMode replaces it for all later RSA calls on this instance.
     */
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

    /**
     * With integer division MAXROWS is 64 / 6 = 10.
     */
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    private int MAXROWS = MAXINDEX / ONEROW;

    /**
     * Construction sets the SP interval time, takes the saved keyboard mode, prepares the Enc
     * file, registers the sensor receiver on the given context and initialises the beep player. A
     * failure to create the Enc file is logged and does not stop construction.
     */
    public PinpadBinder(@NonNull Context androidContext) {
        this.androidContext = androidContext;
        spdev.PedSetIntervaltime(10);
        LogUtil.si(getClass(), "获取PinpadBinder");
        LogUtil.si(getClass(), "Get the PinpadBinder");

        // The mode is read from GlobalTransData, so a mode chosen earlier through setPinpadMode
        // also applies to binders created later.
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();


        try {
            KeyTools.createEncFile();
        } catch (Exception e1) {
            e1.printStackTrace();
            LogUtil.si(getClass(), "创建Enc文件失败 " + e1.getMessage());
            LogUtil.si(getClass(), "Failed to create Enc file " + e1.getMessage());
        }

        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        // Any broadcast with this action whose state extra is 1 makes sensorBroadcastReceiver
        // delete the persisted key files.
        this.androidContext.registerReceiver(receiver,filter);

        PinpadBeepManager.getInstance().InitRadio();
    }

    /**
     * Every PinEventListener path that accepts a key, confirms or cancels calls this, so key-press
     * and end-of-entry sounds come from here and not from the listener.
     */
    @JavascriptInterface
    public void PinBeepStart(){
        PinpadBeepManager.getInstance().beep();
    }


    /**
     * Writes the mode both to GlobalTransData, for later binders, and to keyBoardMode, which the
     * next onKeyboardShow and setPinpadLayout read. Any value other than 0 or 1 throws and changes
     * neither.
     */
    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if ((mode == MODE_FIXED) || (mode == MODE_RANDOM)) {
            GlobalTransData.getInstance().setPinpadMode(mode);
            this.keyBoardMode = mode;
        } else {
            throw new Exception("The pinpad mode went wrong");
        }
    }


    /**
     * Whatever listener was set before is replaced; both branches assign the new one. Every
     * PinEventListener callback calls this listener, so it must be set before a PIN entry starts.
     * A null argument throws.
     */
    @JavascriptInterface
    public void setOnPinInputListener(@NonNull OnPinInputListener listener) throws Exception {
        LogUtil.si(getClass(),"setOnPinInputListener---0");
        if (listener != null) {
            if (pinpad_listener == null) {
                LogUtil.si(getClass(),"pinpad_listener为空");
                LogUtil.si(getClass(), "Pinpad_listener is empty");
                pinpad_listener = listener;
            } else {
                LogUtil.si(getClass(),"pinpad_listener不为空");
                LogUtil.si(getClass(), "Pinpad_listener isn't empty");
                pinpad_listener = listener;
            }
        } else {
            throw new Exception("The OnPinInputListener cannot be null");
        }
    }


    /**
     * Starts offline PIN verification. It registers the event listener, clears the layout lock and
     * selects the master-key block format, then joins the allowed lengths into a comma list, so
     * {4,6} becomes "4,6". The outcome arrives later in onPedVerifyPin or onError; iRet is only
     * logged.
     */
    @JavascriptInterface
    public void inputOfflinePin(@NonNull byte[] length, int timeout) throws Exception {
        int iRet;
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;
        String len = "";
        // Bytes are appended as decimal numbers, so a length of 12 gives "12" and not a character.
        for (int i = 0; i < length.length; i++) {
            len += length[i];
            if (i < length.length - 1) {
                len += ',';
            }
        }
        LogUtil.si(getClass(), "设置长度为 " + len);
        LogUtil.si(getClass(), "Set length to  " + len);
        LogUtil.si(getClass(), "卡槽为 " + 1);
        LogUtil.si(getClass(), "The slot for " + 1);
        LogUtil.si(getClass(), "timeout " + timeout);
        // Timeouts up to 1000 are taken as seconds, larger ones as milliseconds
        if (timeout < 0) {
            // Verify type 1 uses PedVerifyCipherPin with the stored pinKey. Any other value uses
            // PedVerifyPlainPin. onPedVerifyPin reads the same setting again to choose the kernel
            // setter.
            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                iRet = mPosSecManager.PedVerifyCipherPin(0, 0, 300000, len, GlobalTransData.getInstance().pinKey);
            } else {
                iRet = mPosSecManager.PedVerifyPlainPin(0, 0, 300000, len);
            }
        } else {
            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                iRet = mPosSecManager.PedVerifyCipherPin(0, 0, timeout <= 1000 ? 1000 * timeout : timeout, len, GlobalTransData.getInstance().pinKey);
            } else {
                iRet = mPosSecManager.PedVerifyPlainPin(0, 0, timeout <= 1000 ? 1000 * timeout : timeout, len);
            }
        }
        LogUtil.si(getClass(), "PedVerifyPlainPin iRet = " + iRet);

    }


    /**
     * Erases the device keys. When a serial number key is stored at index 1 type 16, it then
     * reports PedSetWriteKeyResult(1, 0) after the SDK version check. Last, it deletes every
     * persisted key file. Only the PedErase result decides the return value; exceptions from the
     * two later steps are swallowed.
     */
    @JavascriptInterface
    public boolean format() throws Exception {
        boolean ret;

        int iret;
        iret = spdev.PedErase();

        // The stored serial key is checked before the persisted files are deleted below.
        if (KeyTools.GetKeyString(1, 16) != null) {
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {

            }
        }

        try {
            KeyTools.deleteAllPersistFiles();
        } catch (Exception e) {

        }

        if (iret == 0) {
            LogUtil.si(getClass(), "format() sucess");
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }


    /**
     * Receives the on-screen key positions, 8 bytes per key, and passes them to PedSetKeyLayout.
     * The accepted size is 96 bytes (12 keys) or 104 bytes (13 keys), chosen from SpButtonNum or,
     * when that gives no answer, from the SP version. A wrong size throws before the device is
     * touched.
     */
    @JavascriptInterface
    public void setPinpadLayout(@NonNull byte[] map) throws Exception {
        byte[] tempKeyMap;
        if (SpButtonNum == 0) {
            // Older SP versions accept only the 12-key size. Newer ones take either size into a
            // 104-byte buffer.
            if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
                tempKeyMap = new byte[96];
                if (map.length != 96) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            } else {
                tempKeyMap = new byte[104];
                if (map.length != 96 && map.length != 104) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            }
        } else if (SpButtonNum == 12) {
            tempKeyMap = new byte[96];
            if (map.length != 96) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        } else if (SpButtonNum == 13) {
            tempKeyMap = new byte[104];
            if (map.length != 96 && map.length != 104) {
                throw new Exception("SetPinpadLayout error of key-value length");
            }
        } else {
            if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
                tempKeyMap = new byte[96];
                if (map.length != 96) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            } else {
                tempKeyMap = new byte[104];
                if (map.length != 96 && map.length != 104) {
                    throw new Exception("SetPinpadLayout error of key-value length");
                }
            }
        }
        // Only map.length bytes are copied, so a 96-byte map in a 104-byte buffer leaves the
        // thirteenth key block as zero bytes.
        System.arraycopy(map, 0, tempKeyMap, 0, map.length);
        int iRet;

        // In mode 0 the listener drew a sequential keypad, so each block is moved to the position
        // where the device put that digit before it is sent. In mode 1 the map goes out unchanged.
        // The PedSetKeyLayout result is only logged.
        if (keyBoardMode == 0) {
            byte[] KeyMapFinal = new byte[tempKeyMap.length];
            switchFixToRandomBytes(KeyMapFinal, tempKeyMap, randomKeys);
            LogUtil.si(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(KeyMapFinal, KeyMapFinal.length));
            LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper.hex2DebugHexString(KeyMapFinal, KeyMapFinal.length));
            iRet = mPosSecManager.PedSetKeyLayout(KeyMapFinal, 0);
        } else {
            iRet = mPosSecManager.PedSetKeyLayout(tempKeyMap, 0);
        }
        LogUtil.si(getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iRet);
    }


    // Each key takes 8 bytes; key i gets the block of the digit random[i] ('0' sits at offset 80)
    private void switchFixToRandomBytes(byte[] KeyMapFinal, byte[] map, byte[] random) {
        // Starts from a full copy, so positions the loop skips keep their own blocks. Example: if
        // the device puts '7' (0x37) at position 0, then pos = (0x37 - 48 - 1) * 8 = 48, and bytes
        // 48..55 of the sequential map become bytes 0..7 of the result. A '0' takes bytes 80..87.
        LogUtil.si(getClass(), "switchFixToRandomBytes");
        LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
        System.arraycopy(map, 0, KeyMapFinal, 0, map.length);
        LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(KeyMapFinal, KeyMapFinal.length));
        for (int i = 0; i < random.length; i++) {
            // Only positions 0..8 and 10 carry digits in the sequential keypad built by
            // onKeyboardShow. Position 9 and any position above 10 keep their original blocks.
            if (i == 9 || i > 10) {
                continue;
            }
            LogUtil.si(getClass(), "i = " + i + " random[i] = " + random[i]);
            int pos;
            if (random[i] - 48 != 0) {
                pos = (random[i] - 48 - 1) * 8;
            } else {
                pos = 80;
            }
            LogUtil.si(getClass(), "pos = " + (random[i] - 48 - 1) * 8);
            System.arraycopy(map, pos, KeyMapFinal, i * 8, 8);
        }
    }

    @JavascriptInterface
    public String getRandom(int len) throws Exception {
        // Asks the SP for len random bytes and returns the first len of them as hex, so len 8
        // yields 16 characters.
        PosByteArray random = spdev.getRandom(len);
        LogUtil.si(getClass(), "获取随机数byte为：" + BCDHelper.bcdToString(random.buffer, 0, random.buffer.length));
        LogUtil.si(getClass(), "Get the random number byte is：" + BCDHelper.bcdToString(random.buffer, 0, random.buffer.length));
        return BCDHelper.bcdToString(random.buffer, 0, len);
    }

    /**
     * Asks the device to cancel the PIN block in progress. No listener registration or flag is
     * changed here.
     */
    @JavascriptInterface
    public void ClosePinpad() {
        mPosSecManager.PedCancelPinBlock();
    }

    /**
     * Writes bufIn into device slot dstKeyType/dstKeyIndex, using the key at
     * srcKeyType/srcKeyIndex to unwrap it. Source 0/0 is the form callers use for plaintext keys.
     * Both types must appear in GlobalDef.keyTypes. Returns true only when PedWriteKey returns 0.
     */
    @JavascriptInterface
    public boolean LoadKey(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;
        // The check buffer is length-prefixed. A 4-byte KCV becomes the 5 bytes {4, k0, k1, k2,
        // k3}; with no KCV the buffer is the single byte 0.
        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:***");
        LogUtil.si(getClass(), "mode:" + algMode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if (aucCheckBufIn != null) {
            LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            cvCheckBuf[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, cvCheckBuf, 1, aucCheckBufIn.length);
        }
        iRet = spdev.PedWriteKey(srcKeyType, srcKeyIndex, dstKeyType, dstKeyIndex, 0, iKeyLen, bufIn, algMode, cvCheckBuf);
        if (iRet == 0) {
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + iRet);
            return false;
        }
    }

    /**
     * Performs the same write as LoadKey but returns the raw PedWriteKey code, which loadDukptTLK
     * needs in order to react to 65223.
     */
    @JavascriptInterface
    public int LoadKeyI(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;
        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:***");
        LogUtil.si(getClass(), "mode:" + algMode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if (aucCheckBufIn != null) {
            LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            cvCheckBuf[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, cvCheckBuf, 1, aucCheckBufIn.length);
        }
        iRet = spdev.PedWriteKey(srcKeyType, srcKeyIndex, dstKeyType, dstKeyIndex, 0, iKeyLen, bufIn, algMode, cvCheckBuf);
        return iRet;
    }

    /**
     * Same contract as LoadKey. The only difference is the fifth PedWriteKey argument, set by
     * ifDebufSN. Every SM4 load path, including the serial number key, goes through here.
     */
    @JavascriptInterface
    public boolean LoadKeySM4(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;

        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:***");
        LogUtil.si(getClass(), "mode:" + algMode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if (aucCheckBufIn != null) {
            LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            cvCheckBuf[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, cvCheckBuf, 1, aucCheckBufIn.length);
        }
        if (ifDebufSN) {
            iRet = spdev.PedWriteKey(srcKeyType, srcKeyIndex, dstKeyType, dstKeyIndex, 0, iKeyLen, bufIn, algMode, cvCheckBuf);
        } else {
            iRet = spdev.PedWriteKey(srcKeyType, srcKeyIndex, dstKeyType, dstKeyIndex, 32, iKeyLen, bufIn, algMode, cvCheckBuf);
        }
        if (iRet == 0) {
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + iRet);
            return false;
        }
    }

    /**
     * Sends inputData through GmTransmitData and returns the filled output only when the result is
     * 0. Any exception from the call is logged and treated as -1, so callers get null both when
     * the call fails and when it is not supported.
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(@NonNull byte[] inputData) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmTransmitData(inputData, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }

        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }

    /**
     * Same null-on-failure pattern as GM_RAW, around GmSM2Encrypt. uuid is handed through
     * unchanged.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(@NonNull byte[] inputData, @NonNull byte[] uuid) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmSM2Encrypt(inputData, uuid, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Encrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }

        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }

    /**
     * Same null-on-failure pattern as GM_RAW, around GmSM2Decrypt.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(@NonNull byte[] inputData, @NonNull byte[] uuid) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmSM2Decrypt(inputData, uuid, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM2_Decrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }

        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }

    /**
     * Same null-on-failure pattern as GM_RAW, around GmSM2Sign; the signature is returned in the
     * output buffer.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(@NonNull byte[] inputData, @NonNull byte[] uuid) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmSM2Sign(inputData, uuid, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Sign interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }

        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }

    /**
     * Returns true only when GmSM2Verify returns 0. A failed check and a thrown exception both
     * give false.
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(@NonNull byte[] inputData, @NonNull byte[] uuid, @NonNull byte[] sigData) {
        int ret;
        try {
            ret = mPosSecManager.GmSM2Verify(inputData, uuid, sigData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Verify interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }

        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same null-on-failure pattern as GM_RAW, around GmSM2Digest, which also takes a key.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(@NonNull byte[] key, @NonNull byte[] inputData, @NonNull byte[] uuid) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmSM2Digest(key, inputData, uuid, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Digest interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }

    /**
     * Same null-on-failure pattern as GM_RAW, around GmSM3Digest.
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(@NonNull byte[] inputData) {
        PosByteArray outputData = new PosByteArray();
        int ret;
        try {
            ret = mPosSecManager.GmSM3Digest(inputData, outputData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM3_Digest interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if (ret == 0) {
            return outputData;
        } else {
            return null;
        }
    }



    /**
     * Turns an area and id into the KeyTools storage index. Example: area 3, id 5 gives (3 - 1) *
     * 1000 + 5 = 2005 for key types 2 to 6, so each area owns a block of 1000 indexes. For type 1
     * the index is the area itself, 3. Out-of-range values throw before any index is built.
     */
    private int getKeyIndex(int area, int keytype, int index) throws Exception {
        LogUtil.si(getClass(), "getKeyIndex");
        validateInclude(keytype, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "mkid", 1);
        validateMaxNumber(index, "mkid", 1000);
        int keyid = 0;
        // key type 1 is stored per area, all other types per area and index
        if (keytype != 1) {
            keyid = (area - 1) * 1000 + index;
        } else {
            keyid = area;
        }
        LogUtil.si(getClass(), "keyid:" + keyid);
        return keyid;
    }

    /**
     * Loads the area's TLK from plaintext hex through loadTlk. The length is not checked here; the
     * SM4 variant requires 32 hex characters.
     */
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        return loadTlk(area, keyValue);
    }

    /**
     * SM4 form. keyValue must be exactly 32 hex characters (16 bytes) before loadTlkSM4 writes it.
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "The length of the keyValue ", 32);
        return loadTlkSM4(area, keyValue);
    }

    /**
     * Loads a TMK that arrives wrapped by the area's TLK. The TLK is put into type 2 slot 61
     * first, then LoadKey unwraps keyValue from slot 61 into slot 62, checking the KCV when one is
     * given. On success the wrapped value is saved as "havetlk&<key>" or "havetlk&<key>&<kcv>",
     * the forms LoadTmkOfArea replays later.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(keyValue, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkId, "tmkid", 1);
        validateMaxNumber(tmkId, "tmkid", 1000);

        // The boolean result is ignored. Whether the load works shows up in the LoadKey result
        // below.
        LoadTlkOfArea(area);

        byte[] kcv_buf = null;
        byte[] tmkKey = null;
        byte[] keyValue_byte = new byte[keyValue.length() / 2 + keyValue.length() % 2];

        if (kcv != null) {
            kcv_buf = BCDHelper.stringToBcd(kcv, kcv.length());
            // length-prefixed copy of the kcv
            byte[] strKCV = new byte[kcv_buf.length + 1];
            strKCV[0] = (byte) kcv_buf.length;
            System.arraycopy(kcv_buf, 0, strKCV, 1, kcv_buf.length);
        }

        tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkId);
        LogUtil.si(getClass(), "AIDL master key index is:" + tmkId);
        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
        if (kcv_buf != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcv_buf, 0, kcv_buf.length));
            LogUtil.si(getClass(), "AIDL main key KCV byte is:" + BCDHelper.bcdToString(kcv_buf, 0, kcv_buf.length));
        }

        if (kcv_buf != null) {
            LogUtil.si(getClass(), "kcv不为null");
            LogUtil.si(getClass(), "KCV not null");
            // algMode 1 turns on the KCV check. The raw KCV bytes are passed and LoadKey adds
            // their length prefix itself.
            result = LoadKey(2, 61, 2, 62, tmkKey.length, tmkKey, 1, kcv_buf);
            if (result) {
                // Saved only after the device accepted the key, under getKeyIndex(area, 2, tmkId);
                // for example area 1, id 7 gives index 7.
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue + "&" + kcv);
            }
        } else {//kcv为空
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "KCV is null");
            // Without a KCV, algMode 0 skips the check.
            result = LoadKey(2, 61, 2, 62, tmkKey.length, tmkKey, 0, new byte[5]);
            if (result) {
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue);
            }
        }
        return result;
    }

    /**
     * SM4 form of loadMainKeyWithKcvByArea. keyValue must be 32 hex characters, and both the TLK
     * and the wrapped TMK go through the SM4 loaders. The saved string uses the same "havetlk"
     * forms.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(keyValue, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkId, "tmkid", 1);
        validateMaxNumber(tmkId, "tmkid", 1000);
        validateEqual(keyValue.length(), "key.length()", 32);

        LoadTlkSM4OfArea(area);

        byte[] kcv_buf = null;
        byte[] tmkKey = null;

        byte[] keyValue_byte = new byte[keyValue.length() / 2 + keyValue.length() % 2];

        if (kcv != null) {
            kcv_buf = BCDHelper.stringToBcd(kcv, kcv.length());
            // length-prefixed copy of the kcv
            byte[] strKCV = new byte[kcv_buf.length + 1];
            strKCV[0] = (byte) kcv_buf.length;
            System.arraycopy(kcv_buf, 0, strKCV, 1, kcv_buf.length);
        }

        tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkId);
        LogUtil.si(getClass(), "AIDL master key index is:" + tmkId);
        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
        if (kcv_buf != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcv_buf, 0, kcv_buf.length));
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcv_buf, 0, kcv_buf.length));
        }

        if (kcv_buf != null) {
            LogUtil.si(getClass(), "kcv不为null");
            LogUtil.si(getClass(), "KCV not null");
            result = LoadKeySM4(2, 61, 2, 62, tmkKey.length, tmkKey, 1, kcv_buf);
            if (result) {
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue + "&" + kcv);
            }
        } else {//kcv为空
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "kcv is null");
            result = LoadKeySM4(2, 61, 2, 62, tmkKey.length, tmkKey, 0, new byte[5]);
            if (result) {
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue);
            }
        }
        return result;
    }

    /**
     * Writes a plaintext TMK straight into type 2 slot 62 and reports the outcome with
     * SysSetWriteKeyResult (0 on success, 2 on failure). It then saves the hex unchanged under the
     * area index, records it with SaveUploadKeyFile and broadcasts through sTlk. The saved value
     * has no "havetlk" prefix, so LoadTmkOfArea later reloads it as plaintext.
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area, int index, @NonNull String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKeyByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);

        byte[] tmkKey = null;
        byte[] strKCV = new byte[5];
        tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);

        result = LoadKey(0, 0, 2, 62, tmkKey.length, tmkKey, 0, strKCV);
        if (result) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            // If this save fails, the upload record and the broadcast are skipped, but the device
            // already holds the key.
            result = KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, keyValue);
            if (result) {
                KeyTools.SaveUploadKeyFile(3, 2, area, index, keyValue, 1);

                sTlk();
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * SM4 form of loadMainKeyByArea, for 32-hex-character keys, with 2 as the last
     * SaveUploadKeyFile argument. A rejected write returns false without any SysSetWriteKeyResult
     * report.
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int index, @NonNull String keyValue) throws Exception {
        boolean result = false;
        LogUtil.si(getClass(), "loadMainKeySM4ByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        validateEqual(keyValue.length(), "key.length()", 32);

        byte[] tmkKey = null;
        byte[] strKCV = new byte[5];

        tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);

        result = LoadKeySM4(0, 0, 2, 62, tmkKey.length, tmkKey, 0, strKCV);
        if (result) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }

            result = KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, keyValue);
            if (result) {
                KeyTools.SaveUploadKeyFile(3, 2, area, index, keyValue, 2);

                sTlk();
            }
        }
        return result;
    }

    /**
     * Takes a new TMK wrapped by the current one. The stored plaintext TMK is the key for
     * DES_3_ECB in mode 1, and the result is loaded and saved through loadMainKeyByArea, replacing
     * the stored entry. It throws when no TMK is stored or when the stored TMK is in "havetlk"
     * form, because only a stored plaintext TMK can act as the key here.
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int mkId, @NonNull String newKey) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeyByArea");
        validateNull(newKey, "key");
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area, 2, mkId), 2);
        if (oldKey == null) {
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }

        LogUtil.si(getClass(), "待更新key长度为 " + newKey.length());
        LogUtil.si(getClass(), "To update key, length  " + newKey.length());
        if (oldKey.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        String trueMkKey = DES.DES_3_ECB(newKey, oldKey, 1);
        return loadMainKeyByArea(area, mkId, trueMkKey);
    }

    /**
     * SM4 form of UpdateMainKeyByArea. newKey must be 32 hex characters. SMS4.decodeSMS4, keyed
     * with the stored plaintext TMK, produces bytes that are hex-encoded and loaded through
     * loadMainKeySM4ByArea.
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int mkId, @NonNull String newKey) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeySM4ByArea");
        validateNull(newKey, "key");
        validateEqual(newKey.length(), "key.length()", 32);
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area, 2, mkId), 2);
        if (oldKey == null) {
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }

        LogUtil.si(getClass(), "待更新key长度为 " + newKey.length());
        LogUtil.si(getClass(), "To update key, length  " + newKey.length());
        if (oldKey.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        byte[] trueNewMkKey = SMS4.decodeSMS4(BCDHelper.stringToBcd(newKey, newKey.length()), BCDHelper.stringToBcd(oldKey, oldKey.length()));
        return loadMainKeySM4ByArea(area, mkId, BCDHelper.bcdToString(trueNewMkKey, 0, trueNewMkKey.length));
    }

    /**
     * Loads a TAK wrapped by the area's TMK. LoadTmkOfArea puts the TMK into type 2 slot 62, then
     * LoadKey unwraps keyValue into type 4 slot 62. On success the caller's package is added as an
     * owner and the hex is saved under the type 4 index. If the TMK cannot be loaded, it returns
     * false before writing the TAK.
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        // An odd number of hex characters cannot form whole bytes, so it is rejected before any
        // device work.
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkId, "mkid", 1);
        validateMaxNumber(mkId, "mkid", 1000);

        // The TMK is loaded again every time because every area and id uses the same type 2 slot
        // 62. Whatever was loaded there last unwraps the next key.
        if (LoadTmkOfArea(area, mkId)) {
            // With a KCV, the raw BCD bytes go in with algMode 1 and LoadKey adds their length
            // prefix.
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKey(2, 62, 4, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
                    // The owner entry is written before SaveKey, so a failed save still leaves
                    // this package on the list.
                    addKeyOwner(area, mkId, 4, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 4, mkId), 4, keyValue);
                }
            } else {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = new byte[5];
                result = LoadKey(2, 62, 4, 62, tmkKey.length, tmkKey, 0, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 4, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 4, mkId), 4, keyValue);
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * SM4 form of loadMacKeyByArea. It goes through LoadTmkSM4OfArea and LoadKeySM4 into type 4
     * slot 62, with the same owner and save steps.
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkId, "mkid", 1);
        validateMaxNumber(mkId, "mkid", 1000);

        if (LoadTmkSM4OfArea(area, mkId)) {
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKeySM4(2, 62, 4, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 4, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 4, mkId), 4, keyValue);
                }
            } else {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = new byte[5];
                result = LoadKeySM4(2, 62, 4, 62, tmkKey.length, tmkKey, 0, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 4, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 4, mkId), 4, keyValue);
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Loads a PIN key (type 3) wrapped by the area's TMK. The steps match loadMacKeyByArea: TMK
     * into slot 62, unwrap into type 3 slot 62, add the owner, save under the type 3 index.
     */
    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkId, "mkid", 1);
        validateMaxNumber(mkId, "mkid", 1000);

        if (LoadTmkOfArea(area, mkId)) {
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKey(2, 62, 3, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 3, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 3, mkId), 3, keyValue);
                }
            } else {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = new byte[5];
                result = LoadKey(2, 62, 3, 62, tmkKey.length, tmkKey, 0, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 3, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 3, mkId), 3, keyValue);
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * SM4 form of loadPinKeyByArea, through LoadTmkSM4OfArea and LoadKeySM4.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkId, "mkid", 1);
        validateMaxNumber(mkId, "mkid", 1000);

        if (LoadTmkSM4OfArea(area, mkId)) {
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKeySM4(2, 62, 3, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 3, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 3, mkId), 3, keyValue);
                }
            } else {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = new byte[5];
                result = LoadKeySM4(2, 62, 3, 62, tmkKey.length, tmkKey, 0, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 3, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 3, mkId), 3, keyValue);
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Loads a track data key (type 6) wrapped by the area's TMK, with the same TMK reload, owner
     * and save steps as the other work-key loaders.
     */
    @JavascriptInterface
    public boolean loadTDKeyByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");

        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkId, "mkid", 1);
        validateMaxNumber(mkId, "mkid", 1000);

        if (LoadTmkOfArea(area, mkId)) {
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKey(2, 62, 6, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 6, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 6, mkId), 6, keyValue);
                }
            } else {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = new byte[5];
                result = LoadKey(2, 62, 6, 62, tmkKey.length, tmkKey, 0, strKCV);
                if (result) {
                    addKeyOwner(area, mkId, 6, GlobalTransData.getInstance().appPackageName);
                    result = KeyTools.SaveKey(getKeyIndex(area, 6, mkId), 6, keyValue);
                }
            }
            return result;
        } else {
            return false;
        }
    }


    /**
     * TMK -> TPK TAK TEK TDK
     * 
     */
	
	
	@JavascriptInterface
	public boolean loadTDKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String checkValue) throws Exception {
		// SM4 form of loadTDKeyByArea, through LoadTmkSM4OfArea and LoadKeySM4 into type 6 slot
		// 62. A device write that fails leads straight to the false at the end.
		LogUtil.si(getClass(), "loadTDKeyByArea");
		validateNull(keyValue, "keyValue");
		
		if(keyValue.length()%2 > 0)
		{
			throw new Exception("The length of keyValue cannot be divisible by 2");
		}
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		

		if (LoadTmkSM4OfArea(area, mkid))
		{
			
			if(checkValue != null)
			{
				byte[] k1 = BCDHelper.stringToBcd(keyValue, keyValue.length());
				byte[] checkValueByte = BCDHelper.stringToBcd(checkValue, checkValue.length());
				if(LoadKeySM4(2, 62, 6, 62, k1.length, k1, 1,checkValueByte))
				{
					addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
					return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
				}
				
			}
			else
			{
				byte[] k1 = BCDHelper.stringToBcd(keyValue, keyValue.length());
				if(LoadKeySM4(2, 62, 6, 62, k1.length, k1, 0, new byte[5]))
				{
					addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
					return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
				}
			}
			return false;
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * 加载序列号密钥
	 * @param sNKey 序列号密钥
	 */
	public boolean loadSnKey(@NonNull String sNKey) throws Exception{
		// Accepts hex whose length is a multiple of 16, such as 16 or 32 characters; an empty
		// string also passes this test. The plaintext key goes into type 6 slot 64, the slot
		// encryptDataBySnKey uses, and is saved at index 1 type 16. The SaveKey result does not
		// change the true return.
		if(sNKey == null || sNKey.length()%16 != 0){
			LogUtil.se(getClass(), "序列号密钥格式错误！");
			LogUtil.se(getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		byte[] k1 = BCDHelper.stringToBcd(sNKey, sNKey.length());
		if(LoadKeySM4(0, 0, 6, 64, k1.length, k1,0, new byte[5])){
			LogUtil.si(getClass(), "序列号密钥载入成功！");
			LogUtil.si(getClass(), "Serial number key loaded successfully!");
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1,0);
			} catch (Exception e) {
			}
			KeyTools.SaveKey(1, 16, sNKey);
		}else{
			LogUtil.se(getClass(), "序列号密钥载入失败！");
			LogUtil.se(getClass(), "Serial number key load failed!");
			return false;
		}
		return true;
	}
	
	/**
	 * 获取加密后的唯一标识
	 * @param snVal 机器的SN号
	 * @param data 参与计算的数据
	 */
	public String getEncryptedUniqueCode(@NonNull String snVal, @NonNull String data) throws Exception{
		// Loads the saved serial key into slot 64, normalises the SN through
		// AppTools.getFixedDeviceSn and returns the 8-character result of macSM4 over the bytes of
		// sn + data. A failed key load throws; a failure while computing the code returns null.
		if( null == snVal || null == data ){
			LogUtil.se(getClass(), "getEncryptedUniqueCode数据不对");
			LogUtil.se(getClass(), "getEncryptedUniqueCode data is not correct");
			throw new Exception("getEncryptedUniqueCode data is not correct");
		}
		byte[] key = null;
		if(loadSnk()){
			snVal = AppTools.getFixedDeviceSn(snVal);
			try {
				key = macSM4(snVal + data);
				LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(key, key.length));
				LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(key, key.length));
				return new String(key);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			throw new Exception("Load the sn key error");
		}

		return null;
	}
	
	/**
	 * 使用序列号密钥对数据进行加密
	 */
	public String encryptDataBySnKey(@NonNull String data) throws Exception{
		// Encrypts hex data with the key in slot 64 (PedDes mode 1) and returns hex of the same
		// length; 16 hex characters in give 16 out. The PedDes return code is only logged.
		byte[] outEnc = new byte[data.length()/2+ data.length()%2];
		byte[] dataByte = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData["+dataByte.length+"] :" + BCDHelper.hex2DebugHexString(dataByte, dataByte.length));
		byte[] rspEnc = new byte[dataByte.length];
		int encRet = spdev.PedDes(64, dataByte.length,  dataByte, rspEnc,1);
		LogUtil.si(getClass(), "加密返回值为 " + encRet);
		LogUtil.si(getClass(), "The encrypted return value is " + encRet);
        String a = BCDHelper.bcdToString(rspEnc,0,rspEnc.length);
        return a;
	}

	/**
	 * 计算MAC
	 * @param data 需要计算MAC的数据
	 */
	private byte[] macSM4(String data) throws Exception {
		LogUtil.si(getClass(), "唯一标识计算数据 " + data);
		LogUtil.si(getClass(), "Unique identification of calculated data  " + data);
		// getBytes uses the platform default charset, so each ASCII character becomes one byte
		// before the block XOR.
		byte[] dataByte = data.getBytes();
		return macSM4(dataByte);
	}

	/**
	 * Example with 20 input bytes: nTm = 2, the second block is bytes 16..19 followed by 12 zero
	 * bytes, and TM is the XOR of both blocks. TM's 32 hex characters become the 32 ASCII bytes
	 * b16. The first 16 are hex-encoded, encrypted in slot 64, XORed with the last 16 and
	 * encrypted again.
	 */
	private byte[] macSM4(byte[] data) throws Exception {

		LogUtil.si(getClass(),"唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
		LogUtil.si(getClass(),"The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));


		// 按16字节分块，逐块异或
		int nTm = (data.length + 16 - 1) / 16;
		int srcLoc = 0;
		byte[] TM = null;
		for (int i = 0; i < nTm; i++) {
			byte[] t = new byte[16];
			if (i != nTm - 1)// 非最后一块
			{
				System.arraycopy(data, srcLoc, t, 0, 16);
				srcLoc += 16;
			} else {
				System.arraycopy(data, srcLoc, t, 0, data.length - srcLoc);
			}
			if (i != 0)
				TM = PSAM.XOR(TM, t);
			else
				TM = t;
		}
		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(TM));

		// From here on the work is done on TM's hex text, so the 16-byte XOR result becomes 32
		// ASCII bytes.
		byte[] b16 = PSAM.bytes2HexString(PSAM.subByte(TM, 0, 16)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(b16));
		String b17 = PSAM.bytes2HexString(PSAM.subByte(b16, 0, 16));
		LogUtil.si(getClass(), "TM3:" + b17);
		String b18 = encryptDataBySnKey(b17);

		LogUtil.si(getClass(), "TM4--das:" + b18);
		byte[] b18a = PSAM.hexString2Bytes(b18);

		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(b18a));
		// Second round: the first ciphertext XORed with the second 16 ASCII bytes, encrypted with
		// the same slot 64 key.
		String a = encryptDataBySnKey(PSAM.bytes2HexString(PSAM.XOR(b18a, PSAM.subByte(b16, 16, 32))));
		LogUtil.si(getClass(), "TM5:" + a);
		// Only the first 8 characters of the hex ciphertext are kept, which is 4 cipher bytes
		// written as text.
		return PSAM.subByte(a.getBytes(), 0, 8);
	}

	/**
	 * 加载区域TLK
	 * 
	 * @param area
	 *            区域号（1-60）
	 */
	private boolean LoadTlkOfArea(int area) throws Exception {
		// Reads the area's TLK hex from index area, type 1, and writes it as plaintext into type 2
		// slot 61, where the TMK loaders expect it. Area 0 returns false before validation, other
		// out-of-range areas throw, and a missing TLK returns false.
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);

		if (area == 0)
			return false;

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);

		String tlk = KeyTools.GetKeyString(area, 1);
		LogUtil.si(getClass(), area + "区域TLK = " + (tlk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TLK = " + (tlk != null ? "***" : null));
		if (tlk != null) {
			byte[] k1 = BCDHelper.stringToBcd(tlk, tlk.length());
			if (LoadKey(0, 0, 2, 61, k1.length, k1, 0, new byte[5]))
				return true;
		}

		return false;
	}

	/**
	 * SM4 form of LoadTlkOfArea through LoadKeySM4. There is no early return for area 0, so 0
	 * throws from the range check.
	 */
	private boolean LoadTlkSM4OfArea(int area) throws Exception {
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);

		String tlk = KeyTools.GetKeyString(area, 1);
		LogUtil.si(getClass(), area + "区域TLK = " + (tlk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TLK = " + (tlk != null ? "***" : null));
		if (tlk != null) {
			byte[] k1 = BCDHelper.stringToBcd(tlk, tlk.length());
			if (LoadKeySM4(0, 0, 2, 61, k1.length, k1,0, new byte[5]))
				return true;
		}

		return false;
	}

	/**
	 * 加载区域主密钥(TMK)
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
		// Rebuilds the area's TMK in type 2 slot 62 from its saved string. There are three saved
		// forms. Plain hex is written as plaintext. "havetlk&key" is unwrapped by the TLK without
		// a KCV. "havetlk&key&kcv" is unwrapped with a KCV check.
		LogUtil.si(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);

		LogUtil.si(getClass(), area + "区域TMK = " + (tmk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TMK = " + (tmk != null ? "***" : null));
		if (tmk != null) {
			if (tmk.startsWith("havetlk")) // 有TLK
			{
				// Its result is ignored. A missing TLK only shows up as a failed unwrap below.
				LoadTlkOfArea(area); // 先导入TLK再解密TMK

				String[] tmklist = tmk.split("&");
				LogUtil.si(getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(getClass(), "tmklist.toString = " + tmklist.toString());

				// Splitting "havetlk&AB..&CD.." on '&' gives 3 parts: the marker, the wrapped key
				// and the KCV. Any other count below returns false.
				if (tmklist.length == 3) // 新生成TMK，需要解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");
					LogUtil.si(getClass(), "tmklist[2] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] k2 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());

					if (LoadKey(2, 61, 2, 62, k1.length, k1, 1, k2))
						return true;
				} else if (tmklist.length == 2) // 兼容性处理，TMK不用解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());

					if (LoadKey(2, 61, 2, 62, k1.length, k1, 0, new byte[5]))
						return true;
				} else
					return false;
			} else // TMK没有经过TLK加密
			{
				// A string without the prefix is the plaintext TMK saved by loadMainKeyByArea or
				// by an update.
				byte[] k1 = BCDHelper.stringToBcd(tmk, tmk.length());
				if (LoadKey(0, 0, 2, 62, k1.length, k1, 0, new byte[5]))
					return true;
			}
		}

		return false;
	}

	/**
	 * SM4 form of LoadTmkOfArea with the same three saved forms. There is no early return for area
	 * 0.
	 */
	private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = " + mkid);

		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);

		String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);

		LogUtil.si(getClass(), area + "区域TMK = " + (tmk != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TMK = " + (tmk != null ? "***" : null));
		if (tmk != null) {
			if (tmk.startsWith("havetlk")) // 有TLK
			{
				LoadTlkSM4OfArea(area); // 先导入TLK再解密TMK

				String[] tmklist = tmk.split("&");
				LogUtil.si(getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(getClass(), "tmklist.toString = " + tmklist.toString());

				if (tmklist.length == 3) // 新生成TMK，需要解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");
					LogUtil.si(getClass(), "tmklist[2] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] k2 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());

					if (LoadKeySM4(2, 61, 2, 62, k1.length, k1, 1, k2))
						return true;
				} else if (tmklist.length == 2) // 兼容性处理，TMK不用解密
				{
					LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(getClass(), "tmklist[1] = ***");

					byte[] k1 = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());

					if (LoadKeySM4(2, 61, 2, 62, k1.length, k1, 0, new byte[5]))
						return true;
				} else
					return false;
			} else // TMK没有经过TLK加密
			{
				byte[] k1 = BCDHelper.stringToBcd(tmk, tmk.length());
				if (LoadKeySM4(0, 0, 2, 62, k1.length, k1, 0, new byte[5]))
					return true;
			}
		}

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTakOfArea(int area, int mkid) throws Exception {
		// Loads the TMK again, then unwraps the saved TAK twice: into type 5 slot 63, whose result
		// is ignored, and into type 4 slot 62, whose result is returned. The slot 63 copy is the
		// key used by PedDes calls with index 63, such as encryptDataByArea and mac(). Type 4 slot
		// 62 serves PedGetMac and the MAC key KCV reads.
		LogUtil.si(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		// A TMK that is missing or fails to load throws here instead of returning false.
		if (!LoadTmkOfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tak = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] k1 = BCDHelper.stringToBcd(tak, tak.length());

		LogUtil.si(getClass(), "TAK = ***");
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 4, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * SM4 form of LoadTakOfArea, with the same two target slots.
	 */
	private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);

		if (!LoadTmkSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tak = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] k1 = BCDHelper.stringToBcd(tak, tak.length());

		LogUtil.si(getClass(), "TAK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 4, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
		// The same two-slot load for the PIN key: type 5 slot 63 plus type 3 slot 62. When the TMK
		// fails, it first reports -13 to the EMV kernel as the online PIN result and then throws.
		LogUtil.si(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		if (!LoadTmkOfArea(area, mkid)) {
			PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
			throw new Exception("Failed to load TMK");
		}
		
		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");
		
		String tpk = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] k1 = BCDHelper.stringToBcd(tpk, tpk.length());

		LogUtil.si(getClass(), "TPK = ***");
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 3, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * SM4 form of LoadTpkOfArea. A TMK failure throws without any EMV kernel report.
	 */
	private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);

		if (!LoadTmkSM4OfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tpk = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] k1 = BCDHelper.stringToBcd(tpk, tpk.length());

		LogUtil.si(getClass(), "TPK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 3, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载区域工作密钥
	 * 
	 * @param area
	 *            区域号（1-60）
	 * @param mkid
	 *            主密钥号（1-1000）
	 */
	private boolean LoadTekOfArea(int area, int mkid) throws Exception {
		// The same two-slot load for the track data key: type 5 slot 63 plus type 6 slot 62. The
		// slot 63 copy is what encryptMagTrackByArea encrypts with.
		LogUtil.si(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

		if (area == 0)
			return false;

		if (!LoadTmkOfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}
		
		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");
		
		String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] k1 = BCDHelper.stringToBcd(tek, tek.length());

		LogUtil.si(getClass(), "TEK = ***");
		LoadKey(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKey(2, 62, 6, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * SM4 form of LoadTekOfArea, with no early return for area 0.
	 */
	private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);

		if(!LoadTmkSM4OfArea(area, mkid)){
			throw new Exception("Failed to load TMK");
		}

		LogUtil.si(getClass(), "载入TMK成功");
		LogUtil.si(getClass(), "Load TMK success");

		String tek = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] k1 = BCDHelper.stringToBcd(tek, tek.length());

		LogUtil.si(getClass(), "TEK = ***");
		LoadKeySM4(2, 62, 5, 63, k1.length, k1, 0, new byte[5]);

		boolean ret = LoadKeySM4(2, 62, 6, 62, k1.length, k1, 0, new byte[5]);
		LogUtil.si(getClass(), "ret = " + ret);

		if (ret)
			return true;

		return false;
	}

	/**
	 * 加载TLK
	 * 
	 * @param index
	 *            密钥索引
	 * @param key
	 *            TLK
	 */
	private boolean loadTlk(int index, @NonNull String key) throws Exception {
		// Writes a plaintext TLK through PedWriteTMK into slot 61. Only after that succeeds does
		// it save the TLK at the area index type 1, report SysSetWriteKeyResult(0), record it in
		// the upload file with mode 1 and broadcast through sTlk. A device failure reports 2 and
		// returns false without saving.
		LogUtil.si(getClass(), "loadTlk");
		if (key == null) {
			return false;
		}
		validateNull(key, "key");

		byte[] k1 = BCDHelper.stringToBcd(key, key.length());

		LogUtil.si(getClass(), "AIDLtlk索引为:" + index);
		LogUtil.si(getClass(), "AIDLtlk index is:" + index);
		LogUtil.si(getClass(), "AIDLtlk为:***");
		LogUtil.si(getClass(), "AIDLtlk is:***");
		LogUtil.si(getClass(), "AIDLtlkbyte为:***");
		LogUtil.si(getClass(), "AIDLtlkbyte is:***");
		// Slot 61 holds one TLK at a time, so loading another area's TLK replaces it;
		// LoadTlkOfArea puts the right one back before use.
		int ret = this.spdev.PedWriteTMK(k1, 61, k1.length);
		if (ret != 0) {
			LogUtil.si(getClass(), "载入主密钥失败 " + ret);
			LogUtil.si(getClass(), "Failed to load the main key " + ret);
			try {
				mPosSecManager.SysSetWriteKeyResult(2);
			} catch (Exception e) {
			}
			return false;
		}

		KeyTools.SaveKey(index, 1, key);
		try {
			mPosSecManager.SysSetWriteKeyResult(0);
		} catch (Exception e) {
		}
		KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 1);// 存储到文件

		sTlk();
		return true;
	}
	

    /**
     * SM4 form of loadTlk, using PedWriteTMKSM4 and 2 as the last SaveUploadKeyFile argument;
     * otherwise the same order of steps.
     */
    private boolean loadTlkSM4(int areaIndex, @NonNull String tlk) throws Exception {
        LogUtil.si(getClass(), "loadTlkSM4");
        if (tlk == null) return false;
        validateNull(tlk, "key");
        byte[] key = BCDHelper.stringToBcd(tlk, tlk.length());
        LogUtil.si(getClass(), "AIDLtlk索引为:" + areaIndex);
        LogUtil.si(getClass(), "AIDLtlk index is:" + areaIndex);
        int lRet = spdev.PedWriteTMKSM4(key, 61, key.length);
        if (lRet != 0) {
            LogUtil.si(getClass(), "载入主密钥失败 " + lRet);
            LogUtil.si(getClass(), "Failed to load the main key " + lRet);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        } else {
            KeyTools.SaveKey(areaIndex, 1, tlk);
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            KeyTools.SaveUploadKeyFile(3, 1, areaIndex, 0, tlk, 2);
            sTlk();
        }
        return true;
    }

    /**
     * Sends a constant action with no extras. Every successful TLK or plaintext TMK load ends with
     * it.
     */
    private void sTlk() {
        LogUtil.si(getClass(), "sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

    /**
     * Reads the serial key at index 1 type 16, passes it through validateNull and writes it as
     * plaintext into type 6 slot 64. A successful write is followed by PedSetWriteKeyResult(1, 0);
     * a failed write returns false.
     */
    private boolean loadSnk() throws Exception {
        LogUtil.si(getClass(), "loadSnk");
        String snk = KeyTools.GetKeyString(1, 16);
        validateNull(snk, "key");
        byte[] key = BCDHelper.stringToBcd(snk, snk.length());
        if (LoadKeySM4(0, 0, 6, 64, key.length, key, 0, new byte[5])) {
            LogUtil.si(getClass(), "序列号密钥载入成功！");
            LogUtil.si(getClass(), "Serial number key loaded successfully!");
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
            return true;
        } else {
            LogUtil.se(getClass(), "序列号密钥载入失败！");
            LogUtil.se(getClass(), "Serial number key load failed!");
            return false;
        }
    }

    /**
     * Loads the area's TLK into slot 61 and asks spdev for its KCV. kcvData is 9 bytes and starts
     * with the length 8. A missing TLK throws.
     */
    @JavascriptInterface
    public String calcKcvForProtectKeyByArea(int areaIndex) throws Exception {
        byte[] kcvData = new byte[9];
        kcvData[0] = 0x08;
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        if (!LoadTlkOfArea(areaIndex)) {
            throw new Exception("Failed to load TLK");
        }
        return spdev.PedGetKcv(2, 61, 0, kcvData);
    }

    /**
     * Loads the TMK into type 2 slot 62 and returns its KCV from the same slot. Any failure to
     * load the TMK throws.
     */
    @JavascriptInterface
    public String calcKcvForMainKeyByArea(int areaIndex, int mk) throws Exception {
        byte[] kcvData = new byte[9];
        kcvData[0] = 0x08;
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(mk, "mkid", 1);
        validateMaxNumber(mk, "mkid", 1000);
        if (!LoadTmkOfArea(areaIndex, mk)) {
            throw new Exception("Failed to load TMK");
        }
        return spdev.PedGetKcv(2, 62, 0, kcvData);
    }

    // work key selector (1 PIN, 2 TD, 3 MAC) to the stored key type (3 TPK, 6 TEK, 4 TAK)
    private int workKeyType(int key) {
        return key == 1 ? 3 : (key == 2 ? 6 : (key == 3 ? 4 : key));
    }

    /**
     * key 1, 2 and 3 select the PIN, TD and MAC key. The owner check uses the mapped type first;
     * the key is then loaded and its KCV read from type 3, 6 or 4 slot 62. A load that returns
     * false yields null, and other key values throw.
     */
    @JavascriptInterface
    public String calcKcvForWorkKeyByArea(int areaIndex, int mk, int key) throws Exception {
        byte[] kcvData = new byte[9];
        kcvData[0] = 0x08;
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(mk, "mkid", 1);
        validateMaxNumber(mk, "mkid", 1000);
        if (!OwnerPermission(areaIndex, mk, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (key) {
            case 1:
                if (!LoadTpkOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(3, 62, 0, kcvData);
            case 2:
                if (!LoadTekOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(6, 62, 0, kcvData);
            case 3:
                if (!LoadTakOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(4, 62, 0, kcvData);
            default:
                throw new Exception("KeyType does not exist");
        }
    }

    /**
     * Every case encrypts with PedDes index 63 in mode 1, so the key used is the one the chosen
     * loader has just placed in type 5 slot 63. Example: data "0011223344556677" is 8 bytes in and
     * 16 hex characters out. The PedDes result is not checked.
     */
    @JavascriptInterface
    public String encryptDataByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData length:" + dataHex.length);
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:
                if (!LoadTpkOfArea(area, areaIndex)) return null;
                spdev.PedDes(63, dataHex.length, dataHex, hexData, 0x01);
                break;
            case 2:
                if (!LoadTekOfArea(area, areaIndex)) return null;
                spdev.PedDes(63, dataHex.length, dataHex, hexData, 0x01);
                break;
            case 3:
                if (!LoadTakOfArea(area, areaIndex)) return null;
                spdev.PedDes(63, dataHex.length, dataHex, hexData, 0x01);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * Not annotated, so WebView JavaScript cannot call it. iv must be 16 hex characters and data
     * at least 16. The data is combined with the IV by MacUtil.XorBcd over 8 bytes and then sent
     * to PedDes index 63 in mode 3.
     */
    public String encryptDataCBCByArea(int area, int areaIndex, int key, @NonNull String data, @NonNull String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = MacUtil.XorBcd(BCDHelper.stringToBcd(data, data.length()), BCDHelper.stringToBcd(iv, iv.length()), 8);
        LogUtil.si(getClass(), "bcdData length:" + dataHex.length);
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:
                if (!LoadTpkOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x03);
                break;
            case 2:
                if (!LoadTekOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x03);
                break;
            case 3:
                if (!LoadTakOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x03);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * SM4 form of encryptDataByArea through the SM4 loaders. A load that returns false throws
     * instead of returning null.
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData length:" + dataHex.length);
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:
                if (!LoadTpkSM4OfArea(area, areaIndex)) throw new Exception("Failed to load tpk");
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x01);
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, areaIndex)) throw new Exception("Failed to load tek");
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x01);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, areaIndex)) throw new Exception("Failed to load tak");
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x01);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(hexData, hexData.length));
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * Decrypts with PedDes index 63 in mode 0, where the encrypt path passes 1. Only the TD and
     * MAC keys are allowed; key 1 throws.
     */
    @JavascriptInterface
    public String decryptDataByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + dataHex.length + "] :" + BCDHelper.hex2DebugHexString(dataHex, dataHex.length));
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:    //The PIN key cannot be used for decryption
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x00);
                break;
            case 3:
                if (!LoadTakOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x00);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据长度:" + hexData.length);
        LogUtil.si(getClass(), "Decryption data length:" + hexData.length);
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * CBC form of decryptDataByArea, also not annotated. It decrypts with mode 2 and then applies
     * MacUtil.XorBcd with the IV over 8 bytes, mirroring the encrypt side.
     */
    public String decryptDataCBCByArea(int area, int areaIndex, int key, @NonNull String data, @NonNull String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + dataHex.length + "] :" + BCDHelper.hex2DebugHexString(dataHex, dataHex.length));
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x02);
                break;
            case 3:
                if (!LoadTakOfArea(area, areaIndex)) return null;
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x02);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        hexData = MacUtil.XorBcd(hexData, BCDHelper.stringToBcd(iv, iv.length()), 8);

        LogUtil.si(getClass(), "解密后的数据长度:" + hexData.length);
        LogUtil.si(getClass(), "Decryption data length:" + hexData.length);
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * SM4 form of decryptDataByArea. A load that returns false throws.
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, workKeyType(key))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + dataHex.length + "] :" + BCDHelper.hex2DebugHexString(dataHex, dataHex.length));
        byte[] hexData = new byte[dataHex.length];
        switch (key) {
            case 1:    //The PIN key cannot be used for decryption
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekSM4OfArea(area, areaIndex)) throw new Exception("Failed to load tek");
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x00);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, areaIndex)) throw new Exception("Failed to load tak");
                spdev.PedDes(0x3F, dataHex.length, dataHex, hexData, 0x00);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据长度:" + hexData.length);
        LogUtil.si(getClass(), "Decryption data length:" + hexData.length);
        return BCDHelper.bcdToString(hexData, 0, hexData.length);
    }

    /**
     * Only the TAK is used: the owner check is for type 4, and LoadTakOfArea fills both TAK slots.
     * Mode 3 computes the MAC in software through mac(), which encrypts with index 63. Mode 4 is
     * sent to the device as mode 3, and modes 0 to 2 go to PedGetMac unchanged.
     */
    @JavascriptInterface
    public String calcMACByArea(int area, int areaIndex, @NonNull String data, int macModel) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (macModel != 0 && macModel != 1 && macModel != 2 && macModel != 3
                && macModel != 4) {
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area, areaIndex, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakOfArea(area, areaIndex)) throw new Exception("Failed to load TAK");

        // If the software MAC fails, the stack trace is printed and null is returned.
        if (macModel == 3) {
            try {
                byte[] mac = mac(data, 63);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        // mode 4 is passed to the device as mode 3
        int mode = macModel;
        if (macModel == 4) {
            mode = 3;
        }
        byte[] macRetArr = new byte[16];
        byte[] newMacRetArr = new byte[8];
        byte[] buffer = new byte[(data.length() / 2 + data.length() % 2)];
        byte[] dataHex = data.toString().getBytes();
        byte[] hex = BCDASCII.fromASCIIToBCD(dataHex, 0, dataHex.length, false);
        spdev.PedGetMac(62,
                hex.length, hex, macRetArr, mode);
        // Only the first 8 of the 16 result bytes are returned, as 16 hex characters.
        System.arraycopy(macRetArr, 0, newMacRetArr, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(newMacRetArr, newMacRetArr.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(newMacRetArr, newMacRetArr.length));
        return BCDHelper.bcdToString(newMacRetArr, 0, newMacRetArr.length);
    }


    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域，1~60
     * @param mkid    密钥索引，1~1000
     * @param mode    MAC模式，取值0~4，3为SM4运算，4按模式3计算
     * @param data    待计算MAC数据 十六进制形式
     * @return 计算的MAC，十六进制表示
     * @Description: 区域模式下TAK计算MAC
     */
    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int mkid, @NonNull String data, int mode) throws Exception {
        // Mode 3 is computed in software by macSM4 with 16-byte blocks, encrypting through index
        // 63. Other modes go to PedGetMac with type 4 slot 62, and mode 4 is sent as 3.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        String err = "";
        if (!(mode == 0 || mode == 1 || mode == 2 || mode == 3 || mode == 4)) {
            err = "MAC加密模式错误";
            LogUtil.se(getClass(), new Exception(err));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }

        if (!OwnerPermission(area, mkid, 4)) {
            err = "用户非法，请添加owner列表";
            LogUtil.se(getClass(), err);
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakSM4OfArea(area, mkid)) {
            throw new Exception("Failed to load TAK");
        }
        String macHex = "";

        if (mode == 3) {
            try {
                byte[] mac = macSM4(data, 63);
                macHex = BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return macHex;
        } else {
            if (mode == 4) {
                mode = 3;
            }
            byte[] macResult = new byte[16];//存放结果
            byte[] mac8byte = new byte[8];
            int dataLen = data.toString().length();
            byte[] hexData = new byte[dataLen / 2 + dataLen % 2];
            byte[] bcdData = BCDASCII.fromASCIIToBCD(data.toString().getBytes(), 0, data.toString().getBytes().length, false);//转为十六进制
            spdev.PedGetMac(62, bcdData.length, bcdData, macResult, mode);
            // 截取获取到的MAC，取前8个字节
            System.arraycopy(macResult, 0, mac8byte, 0, 8);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac8byte, mac8byte.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(mac8byte, mac8byte.length));
            // 返回计算的mac码
            return BCDHelper.bcdToString(mac8byte, 0, mac8byte.length);
        }


    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域，1~60
     * @param mkid    密钥索引，1~1000
     * @param data    待加密数据
     * @return 磁道加密结果之后的16进制数据
     * @Description: 加密磁道数据
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, @NonNull String data) throws Exception {

        // The owner check for type 6 and the TEK load come first. The TEK load places the key in
        // type 5 slot 63, which the PedDes call below encrypts with.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String err = "";
        if (!OwnerPermission(area, mkid, 6)) {
            err = "用户非法，请添加owner列表";
            LogUtil.se(getClass(), err);
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekOfArea(area, mkid)) {
            throw new Exception("Failed to load TEK");
        }

        LogUtil.si(getClass(), "TrackValue length = " + data.length());

        // This local SpFunctions hides the field, so PedSetIntervaltime from the constructor does
        // not apply to it.
        SpFunctions spdev = new SpFunctions();

        String srcData = data.replace('=', 'D');//等号替换为D
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData length:" + srcData.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D length:" + srcData.length());
        int len = srcData.length();
        // Example: a 37-character track becomes "37" plus the track, 39 characters, and is padded
        // with 9 zeros to 48 (24 bytes). A 5-character track gets the one-digit prefix "5". Tracks
        // over 50 characters get a 4-character prefix from AppUtil.fillZeroLeft.
        if (len > 50) {
            String lenBCD = AppUtil.fillZeroLeft(len + "" ,4);
            srcData = lenBCD + srcData;
        } else {
            srcData = len + srcData;
        }

        LogUtil.si(getClass(), "len:" + len);

        LogUtil.si(getClass(), "加长度以后的数据srcData length:" + srcData.length());
        LogUtil.si(getClass(), "Add length to the data srcData length:" + srcData.length());
        // iMod 0 adds nothing; otherwise 16 - iMod zeros are appended, between 1 and 15.
        int iMod = srcData.length() % 16;
        if (iMod != 0) {//补0至16的整数倍
            srcData = srcData + "0000000000000000".substring(0, (16 - iMod));
        }

        LogUtil.si(getClass(), "补0以后的数据srcData length:" + srcData.length());
        LogUtil.si(getClass(), "Data srcData after 0 length:" + srcData.length());

        byte[] mdata = srcData.getBytes();

        byte[] hexData = new byte[srcData.length() / 2 + srcData.length() % 2];
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData length:" + bcdData.length);
        byte[] param = new byte[bcdData.length];
        int inDataLen = bcdData.length;
        spdev.PedDes(63, inDataLen, bcdData, param, 1);
        LogUtil.si(getClass(), "磁道加密后的数据:" + new String(param));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(param));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(param, param.length));
        return BCDHelper.bcdToString(param, 0, param.length);

    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域，1~60
     * @param mkid    密钥索引，1~1000
     * @param data    待加密数据
     * @return 磁道加密结果之后的16进制数据
     * @Description: 加密磁道数据 SM4模式
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, @NonNull String data) throws Exception {

        // SM4 form. It encrypts exactly one 16-byte block taken from the end of the track, with
        // the TEK in slot 63 and mode 1.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String err = "";
        if (!OwnerPermission(area, mkid, 6)) {
            err = "用户非法，请添加owner列表";
            LogUtil.se(getClass(), err);
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekSM4OfArea(area, mkid)) {
            throw new Exception("Failed to load TEK");
        }

        LogUtil.si(getClass(), "TrackValue length = " + data.length());

        SpFunctions spdev = new SpFunctions();

        String srcData = data.replace('=', 'D');//等号替换为D
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData length:" + srcData.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D length:" + srcData.length());
        int len = srcData.length();
        // An odd length gets a trailing '0' so stringToBcd packs whole bytes; 37 characters become
        // 38, which is 19 bytes.
        if (len % 2 != 0) {
            srcData = srcData + "0";
            len++;
        }

        LogUtil.si(getClass(), "len:" + len);

        LogUtil.si(getClass(), "补0以后的数据srcData length:" + srcData.length());
        LogUtil.si(getClass(), "Data srcData after 0 length:" + srcData.length());

        //把数据转成bcd
        byte[] srcBcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData length:" + srcBcdData.length);
        byte[] dataCache = new byte[16];
        BCDHelper.memset(dataCache, (byte) 0xFF, dataCache.length);

        //取16字节参与加密，最后一个字节不取，其余以0xFF补齐
        if (srcBcdData.length >= 17) {
            System.arraycopy(srcBcdData, srcBcdData.length - 17, dataCache, 0, 16);
        } else {//在16字节以内，最后一个字节不取
            System.arraycopy(srcBcdData, 0, dataCache, 0, srcBcdData.length - 1);
        }
        //用于接收加密结果
        byte[] encodeData = new byte[16];
        LogUtil.si(getClass(), "enctrack length:" + dataCache.length);
        spdev.PedDes(63, dataCache.length, dataCache, encodeData, 1);

        LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(encodeData, 0, encodeData.length));
        return BCDHelper.bcdToString(encodeData, 0, encodeData.length);

    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area 区域
     * @return 密钥校验值，十六进制表示
     * @Description: 获取TLK密钥校验值
     */
    @JavascriptInterface
    public String getProtectKeyKcvStringByArea(int area) {

        // Loads the TLK into slot 61, whether or not it was found, and reads its KCV through
        // mPosSecManager. Exceptions from either call become null. The hex result stops at
        // byteArray.len.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 61, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        if (ret == 0) {
            return BCDHelper.bcdToString(byteArray.buffer, 0, byteArray.len);
        } else {
            return null;
        }
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area 区域
     * @return 密钥校验值
     * @Description: 获取TLK密钥校验值
     */
    @JavascriptInterface
    public byte[] getProtectKeyKcvBytesByArea(int area) {
        // Same as the string form, but returns the whole output buffer rather than only its first
        // len bytes.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 61, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? byteArray.buffer : null;
    }


    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值，十六进制表示
     * @Description: 获取主密钥密钥校验值
     */
    @JavascriptInterface
    public String getMainKeyKcvStringByArea(int area, int mkid) {
        // Loads the TMK into type 2 slot 62 and returns its KCV as hex. Any exception, including
        // range checks inside LoadTmkOfArea, becomes null.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTmkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(2, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? BCDHelper.bcdToString(byteArray.buffer, 0, byteArray.len) : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值
     * @Description 获取主密钥密钥校验值
     */
    @JavascriptInterface
    public byte[] getMainKeyKcvBytesByArea(int area, int mkid) {
        // Byte form of the TMK KCV. It returns the whole output buffer.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTmkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(2, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? byteArray.buffer : null;
    }


    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值，十六进制表示
     * @Description: 获取MAC密钥校验值
     */
    @JavascriptInterface
    public String getMacKeyKcvStringByArea(int area, int mkid) {
        // Loads the TAK and reads the KCV of type 4 slot 62. A missing TMK throws inside
        // LoadTakOfArea and comes back as null.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTakOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(4, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? BCDHelper.bcdToString(byteArray.buffer, 0, byteArray.len) : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值
     * @Description 获取MAC密钥校验值
     */
    @JavascriptInterface
    public byte[] getMacKeyKcvBytesByArea(int area, int mkid) {
        // Byte form of the TAK KCV. It returns the whole output buffer.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTakOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(4, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? byteArray.buffer : null;
    }


    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值，十六进制表示
     * @Description: 获取PIN密钥校验值
     */
    @JavascriptInterface
    public String getPinKeyKcvStringByArea(int area, int mkid) {
        // Loads the PIN key and reads the KCV of type 3 slot 62. A TMK failure also reports -13 to
        // the EMV kernel before the null return.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTpkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(3, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? BCDHelper.bcdToString(byteArray.buffer, 0, byteArray.len) : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值
     * @Description: 获取PIN密钥校验值
     */
    @JavascriptInterface
    public byte[] getPinKeyKcvBytesByArea(int area, int mkid) {
        // Byte form of the PIN key KCV, with the same -13 report on a TMK failure.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTpkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(3, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? byteArray.buffer : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值，十六进制表示
     * @Description: 获取TD密钥校验值
     */
    @JavascriptInterface
    public String getTDKeyKcvStringByArea(int area, int mkid) {
        // Loads the TD key and reads the KCV of type 6 slot 62. Exceptions become null.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTekOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(6, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? BCDHelper.bcdToString(byteArray.buffer, 0, byteArray.len) : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域
     * @param mkid    密钥索引
     * @return 密钥校验值
     * @Description: 获取TD密钥校验值
     */
    @JavascriptInterface
    public byte[] getTDKeyKcvBytesByArea(int area, int mkid) {
        // Byte form of the TD key KCV. It returns the whole output buffer.
        byte data[] = new byte[9];
        //此处填充0x08填充长度备用
        data[0] = 0x08;
        PedKcvInfo info = new PedKcvInfo(0, data);
        PosByteArray byteArray = new PosByteArray();
        int ret = -1;
        try {
            LoadTekOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(6, 62, info, byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        return ret == 0 ? byteArray.buffer : null;
    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域，1~60
     * @param mkid    密钥索引，1~1000
     * @param panBlock 卡号数据
     * @param lenLimit 允许的密码长度
     */
    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {
        // Uses 60000 ms; the five-argument overload applies its own timeout rules to it.
        inputOnlinePinByArea(area, mkid, 60 * 1000, panBlock, lenLimit);
    }

    /**
     * Not annotated. Timeout examples: 0 or negative becomes 60000, 30 becomes 30000 ms and 1500
     * stays 1500. The owner check runs before the TPK load, and either failure reports -13 to the
     * EMV kernel and throws. After that, PIN entry goes either to a system pinpad service or to
     * the local device.
     */
    public void inputOnlinePinByArea(int area, int mkid, int timeout, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        String err = "";
        // 超时时间以毫秒计，小于1000时按秒处理，非正数时默认60秒
        if (timeout <= 0) {
            timeout = 60000;
        } else if (timeout < 1000) {
            timeout *= 1000;
        }

        // 先校验owner权限，再加载TPK
        if (!OwnerPermission(area, mkid, 3)) {
            err = "用户非法，请添加owner列表";
            LogUtil.se(getClass(), err);
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTpkOfArea(area, mkid)) {
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(), "timeout: " + timeout);

        byte[] pinLenLimit = lenLimit;

        int pinkeyindex = 62;

        String pinLen = "";

        int len = 0;
        // Each byte is added as a decimal number, so {4, 6, 12} becomes "4,6,12".
        for (int i = 0; i < pinLenLimit.length; i++) {
            len = pinLenLimit[i];
            pinLen += len;
            if (i < pinLenLimit.length - 1) {
                pinLen += ',';
            }
        }

        // When the system property is "true", PIN entry is handed off. A receiver holding the
        // current listener is registered for "recvpinblock", and a start intent goes out with the
        // amount, PAN, lengths and beep flag. Its timeout extra is the constant "60000" and its
        // key index 63, not the computed timeout or slot 62.
        String isSupport = AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false");
        if (isSupport.equals("true")) {
            LogUtil.si(getClass(), "存在系统pinpad服务！！使用系统服务");
            LogUtil.si(getClass(), "Exist pinpad system service!Use system services");
            pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);
            IntentFilter intentFilter = new IntentFilter("recvpinblock");
            androidContext.registerReceiver(pinpadBroadcastReceiver,intentFilter);
            Intent mIntent = new Intent("startgetpinblock");
            mIntent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
            mIntent.putExtra("panblock", panBlock);
            mIntent.putExtra("timeout", "60000");
            mIntent.putExtra("tpkindex", String.valueOf(63));
            mIntent.putExtra("lenlimit", pinLen);
            mIntent.putExtra("format", 0 + "");
            mIntent.putExtra("beep", beep);
            androidContext.sendBroadcast(mIntent);
        } else {
            // Clearing the lock lets onKeyboardShow handle this entry's first layout callback.
            // isDukptKey false makes onPedPinBlockRet strip the length byte.
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);

            LogUtil.si(getClass(), "设置长度为 " + pinLen);
            LogUtil.si(getClass(), "Set length to " + pinLen);
            LogUtil.si(getClass(), "设置卡号为 ***");
            LogUtil.si(getClass(), "Set the card number as ***");

            // Example: "1234567890123456" gives "456789012345", which is padded to
            // "0000456789012345". A short PAN "12345" is first padded to 16 digits and then gives
            // "000000001234". A null PAN becomes 16 zeros.
            if (panBlock == null) {
                panBlock = "0000000000000000";
            } else if (panBlock.length() < 13) {
                String fmt = String.format("%%0%dd", 16 - panBlock.length());
                fmt = String.format(fmt, 0);
                panBlock = fmt + panBlock;

            }
            // 取卡号去掉校验位后的右12位，左补0至16位
            panBlock = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
            byte[] panBuffer = new byte[24];

            int iPanLen = 16 - panBlock.length();
            for (int i = 0; i < iPanLen; i++) {
                panBlock = "0" + panBlock;
            }
            // panBuffer holds the 16 ASCII digits followed by 8 zero bytes, 24 bytes in all.
            System.arraycopy(panBlock.getBytes(), 0, panBuffer, 0, 16);
            System.arraycopy(new byte[8], 0, panBuffer, 16, 8);

            LogUtil.si(getClass(), "pinkeyindex = " + pinkeyindex);
            int iRet;
            // The result code is only logged. The PIN block arrives through onPedPinBlockRet, and
            // other outcomes arrive through onError.
            iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, timeout, panBuffer, pinLen);
            LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
        }

    }

    /**
     * 调用该方法需保证区域已初始化，即设置TmkID之后，否则密钥运算将得到非预期结果
     *
     * @param area    区域，1~60
     * @param mkid    密钥索引，1~1000
     * @param panBlock 卡号数据
     * @param lenLimit 允许的密码长度
     */
    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {
        // Uses 60000 ms and relies on the five-argument overload.
        inputOnlinePinSM4ByArea(area, mkid, 60 * 1000, panBlock, lenLimit);
    }


    /**
     * SM4 form. A negative timeout becomes 60000, 0 stays 0, and values below 1000 are multiplied
     * by 1000. Failed owner checks and TPK loads throw without an EMV kernel report. The PAN
     * handling matches inputOnlinePinByArea and the PIN is read with slot 62.
     */
    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, @NonNull String panblock, @NonNull byte[] lenLimit) throws Exception {

        //入参检测
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if(timeout<0)timeout=60*1000;
        else if(timeout<1000) timeout=timeout*1000;
        //权限检查
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        //PIN密钥加载。返回值：BOOL型。 true–成功；false-失败
        boolean flag = LoadTpkSM4OfArea(area, mkid);
        if (!flag) {
            throw new Exception("Load TPK failure");
        }
        LogUtil.si(getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(getClass(), "panBlock为 " + panblock);
        LogUtil.si(getClass(),"panBlock is "+panblock);
        LogUtil.si(getClass(), "timeout: " + timeout);
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String strLimit="";
        for(int i=0;i<lenLimit.length;i++){
            strLimit+=lenLimit[i];
            if(i<lenLimit.length-1) strLimit+=',';
        }
        LogUtil.si(getClass(), "设置长度为 " + strLimit);
        LogUtil.si(getClass(), "Set length to " + strLimit);

        LogUtil.si(getClass(), "设置卡号为 ***");
        LogUtil.si(getClass(), "Set the card number as ***");

        if (panblock == null) {
            panblock = "0000000000000000";
        }else if( panblock.length() < 13){
            String strFormat=String.format("%%0%dd",16-panblock.length());
            String strPanPad=String.format(strFormat,0);
            panblock=strPanPad+panblock;
        }
        //取PAN去掉最后一位后的右12位，左补0到16位
        String pan = panblock.substring(panblock.length() - 13, panblock.length() - 1);
        String pan1 = pan;
        for (int i = 0; i < (16 - pan.length()); i++)
            pan1 = "0" + pan1;
        byte[] panBlock = new byte[24];
        System.arraycopy(pan1.getBytes(), 0, panBlock, 0, 16);
        System.arraycopy(new byte[8], 0, panBlock, 16, 8);
        LogUtil.si(getClass(), "pinkeyindex = " + 62);
        int nRet = mPosSecManager.PedGetPinBlock(1, 62, 0, timeout, panBlock,strLimit);
        LogUtil.si(getClass(),"setPinLengthLimit iRet = "+nRet);

    }

    /**
     * Adds ownerPackName to the key's owner list once; a name already on the list is not added
     * again. The list is saved in every case, and the SaveKeyOwner result is returned.
     */
    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {
        //入参检测
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        // The same getKeyIndex value is used for reading and saving, so the owner list is kept per
        // area, id and key type.
        List<Object> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (listOwner != null) {
            if (!listOwner.contains(ownerPackName))
                listOwner.add(ownerPackName);
        } else {
            listOwner = new ArrayList<Object>();
            listOwner.add(ownerPackName);
        }
        boolean flag = KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, listOwner);
        return flag;
    }

    /**
     * Removes the name and saves the shorter list. If that leaves the list empty, OwnerPermission
     * then allows every package. A key with no owner list returns true without saving.
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {
        //入参检测
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (listOwner != null) {
            LogUtil.si(getClass(), "删除之前的owner " + listOwner.toString());
            LogUtil.si(getClass(), "Delete the previous owner " + listOwner.toString());
            listOwner.remove(ownerPackName);
            LogUtil.si(getClass(), "删除之后的owner " + listOwner.toString());
            LogUtil.si(getClass(), "The owner after the deletion " + listOwner.toString());
            return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, listOwner);
        }
        return true;
    }

    /**
     * Allows access when no list is stored, when the list is empty, or when it contains the
     * current package. Only a non-empty list without that package denies. Out-of-range arguments
     * throw.
     */
    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) throws Exception {
        //入参检测
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        boolean flagPermission = true;
        List<Object> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (listOwner != null) {
            if (listOwner.size() > 0) {
                if (!listOwner.contains(GlobalTransData.getInstance().appPackageName)) {
                    flagPermission = false;
                    LogUtil.si(getClass(), "[area] " + area
                            + " [mkid] " + mkid
                            + " [keyType] " + keyType
                            + "密钥owner设置，不包含" + GlobalTransData.getInstance().appPackageName);
                    LogUtil.si(getClass(), "[area] " + area
                            + " [mkid] " + mkid
                            + " [keyType] " + keyType
                            + "Key owner setup，exclude" + GlobalTransData.getInstance().appPackageName);
                }
            }
        }
        return flagPermission;
    }

    /**
     * Writes a plaintext TLK into type 1 slot 1 and returns true on code 0. On code 65223 it runs
     * format(), which erases every key and persisted file, and then calls itself again. Any other
     * code gives false. Only a RemoteException from format is caught here.
     */
    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull String tlk) throws Exception {
        LogUtil.si(getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        byte[] tlkbyte = BCDHelper.stringToBcd(tlk, tlk.length());
        int ret = LoadKeyI(0, 0, 1, 1, tlkbyte.length, tlkbyte, 0, new byte[5]);
        LogUtil.si(getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0)
            return true;
        else if (ret == 65223) {   //原来设备存在TLK，准备执行format操作
            LogUtil.si(getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        } else {
            return false;
        }
    }

    /**
     * Byte-array form of loadDukptTLK, with the same format-and-retry on 65223.
     */
    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull byte[] tlk) throws Exception {
        LogUtil.si(getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        int ret = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, new byte[5]);
        LogUtil.si(getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0)
            return true;
        else if (ret == 65223) {   //原来设备存在TLK，准备执行format操作
            LogUtil.si(getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        } else {
            return false;
        }
    }

    /**
     * tik must pack to 8 or 16 bytes, so 16 or 32 hex characters. PedWriteTIK gets 1 as its second
     * argument here, while loadDukptTIK passes 0. A given KCV is length-prefixed into checkBuf and
     * sets checkMode to 1.
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int keyIndex, @NonNull String tik, @NonNull String ksn, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikbyte = BCDHelper.stringToBcd(tik, tik.length());
        if (tikbyte.length != 8 && tikbyte.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnbyte = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        int ret;
        if (kcv == null) {
            LogUtil.si(getClass(), "不校验kcv");
            LogUtil.si(getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(keyIndex, 1, tikbyte.length, tikbyte, ksnbyte, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        } else {
            LogUtil.si(getClass(), "校验kcv");
            LogUtil.si(getClass(), "Check KCV");
            kcvInfo.checkMode = 1;//校验kcv
            byte[] kcvbyte = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvbyte.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvbyte.length;
            System.arraycopy(kcvbyte, 0, kcvInfo.checkBuf, 1, kcvbyte.length);
            ret = mPosSecManager.PedWriteTIK(keyIndex, 1, tikbyte.length, tikbyte, ksnbyte, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        }
        return ret == 0;
    }

    /**
     * Byte-array form of loadDukptEncTIK with the same length and KCV rules.
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int keyIndex, @NonNull byte[] tik, @NonNull byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        int ret;
        if (kcv == null) {
            LogUtil.si(getClass(), "不校验kcv");
            LogUtil.si(getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(keyIndex, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        } else {
            LogUtil.si(getClass(), "校验kcv");
            LogUtil.si(getClass(), "Check KCV");
            kcvInfo.checkMode = 1;//校验kcv
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(keyIndex, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        }
        return ret == 0;
    }

    /**
     * Same as loadDukptEncTIK but with 0 as the second PedWriteTIK argument. The KSN is packed
     * from hex and passed through unchanged.
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int keyIndex, @NonNull String tik, @NonNull String ksn, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikbyte = BCDHelper.stringToBcd(tik, tik.length());
        if (tikbyte.length != 8 && tikbyte.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnbyte = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        int ret;
        if (kcv == null) {
            LogUtil.si(getClass(), "不校验kcv");
            LogUtil.si(getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(keyIndex, 0, tikbyte.length, tikbyte, ksnbyte, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        } else {
            LogUtil.si(getClass(), "校验kcv");
            LogUtil.si(getClass(), "Check KCV");
            kcvInfo.checkMode = 1;//校验kcv
            byte[] kcvbyte = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvbyte.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvbyte.length;
            System.arraycopy(kcvbyte, 0, kcvInfo.checkBuf, 1, kcvbyte.length);
            ret = mPosSecManager.PedWriteTIK(keyIndex, 0, tikbyte.length, tikbyte, ksnbyte, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        }
        return ret == 0;
    }

    /**
     * Byte-array form of loadDukptTIK with the same rules.
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int keyIndex, @NonNull byte[] tik, @NonNull byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        int ret;
        if (kcv == null) {
            LogUtil.si(getClass(), "不校验kcv");
            LogUtil.si(getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(keyIndex, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        } else {
            LogUtil.si(getClass(), "校验kcv");
            LogUtil.si(getClass(), "Check KCV");
            kcvInfo.checkMode = 1;//校验kcv
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(keyIndex, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + ret);
        }
        return ret == 0;
    }

    /**
     * 功能：由BDK和KSN计算出IPEK，并作为TIK存储。
     *
     * @param keyIndex 本参数存储TIK密钥区的ID。
     * @param tik      输入参数，传入的BDK明文。
     * @param ksn      输入参数，传入的KSN。
     * @return true:成功 false:失败
     * @throws Exception
     */
    public boolean loadDukptTIKByBDK(int keyIndex, @NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {
        // The BDK must be 8 or 16 bytes. The IPEK is derived from it and the KSN, then written
        // with PedWriteTIK mode 0 and no KCV check. A null IPEK returns false without writing.
        LogUtil.si(getClass(), "loadDukptTIKByBDK byte[]");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        byte[] ipek = DukptBDK2IPEK(tik, ksn);
        if (ipek == null) return false;
        int ret;
        LogUtil.si(getClass(), "Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(keyIndex, 0, ipek.length, ipek, ksn, kcvInfo);
        LogUtil.si(getClass(), "ret = " + ret);
        return ret == 0;
    }

    /**
     * 功能：由BDK和KSN计算出IPEK，并作为TIK存储。
     *
     * @param keyIndex 本参数存储TIK密钥区的ID。
     * @param tik      输入参数，传入的BDK明文（十六进制字符串）。
     * @param ksn      输入参数，传入的KSN（十六进制字符串）。
     * @return true:成功 false:失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadDukptTIKByBDK(int keyIndex, @NonNull String tik, @NonNull String ksn) throws Exception {
        // Hex-string form of loadDukptTIKByBDK. Both strings are packed to bytes before the same
        // derivation and write.
        LogUtil.si(getClass(), "loadDukptTIKByBDK str");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikbyte = BCDHelper.stringToBcd(tik, tik.length());
        if (tikbyte.length != 8 && tikbyte.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnbyte = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0; //不校验kcv
        kcvInfo.checkBuf = new byte[5];
        byte[] ipek = DukptBDK2IPEK(tikbyte, ksnbyte);
        if (ipek == null) return false;
        LogUtil.si(getClass(), "Don't check KCV");
        int ret = mPosSecManager.PedWriteTIK(keyIndex, 0, ipek.length, ipek, ksnbyte, kcvInfo);
        LogUtil.si(getClass(), "ret = " + ret);
        return ret == 0;
    }

    /*
        功	能: BDK转IPEK
        参	数:
        tik 输入参数，BDK数据
        ksn 输入参数，KSN数据，至少8个字节
        返回值: 正常返回IPEK数据，否则返回null
    */
    private byte[] DukptBDK2IPEK(@NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {

        // The first 8 KSN bytes are ANDed with FFFFFFFFFFFFFFE0, which clears the low 5 bits of
        // the eighth byte; for example ...E7 becomes ...E0. The left IPEK half comes from
        // PedCalcDesEx with the BDK, and the right half from the BDK XORed with the C0C0 mask. An
        // 8-byte BDK is XORed only with the first 8 mask bytes, and the remaining tempBdk bytes
        // stay zero.
        byte[] BdkModify = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000");
        byte[] KsnModify = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
        byte[] datastr = BCDHelper.StrToBCD("0000000000000000");
        PosByteArray tempData = new PosByteArray();
        PosByteArray tempIPEKR = new PosByteArray();
        byte[] outData = new byte[16];
        byte[] tempBdk = new byte[16];
        byte[] KSN_5 = new byte[16];

        if (ksn.length < 8) {
            throw new Exception("ksn length error，must > 8");
        }
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        for (int i = 0; i < 8; i++) {
            KSN_5[i] = (byte) (KsnModify[i] & ksn[i]);
        }
        LogUtil.si(getClass(), "tempKsn:" + BCDHelper.bcdToString(KSN_5, 0, KSN_5.length));
        for (int i = 0; i < tik.length; i++) {
            tempBdk[i] = (byte) (tik[i] ^ BdkModify[i]);
        }
        int ret = mPosSecManager.PedCalcDesEx(3, tik, KSN_5, datastr, tempData);
        LogUtil.si(getClass(), "ret:" + ret);
        if (ret != 0) {
            return null;
        }
        ret = mPosSecManager.PedCalcDesEx(3, tempBdk, KSN_5, datastr, tempIPEKR);
        LogUtil.si(getClass(), "ret:" + ret);
        if (ret != 0) {
            return null;
        }
        // Both device results must give at least 8 bytes, because only their first 8 bytes form
        // the two IPEK halves.
        if (tempIPEKR.len < 8 || tempData.len < 8) {
            return null;
        }
        System.arraycopy(tempData.buffer, 0, outData, 0, 8);
        System.arraycopy(tempIPEKR.buffer, 0, outData, 8, 8);
        return outData;
    }


    /**
     * DUKPT PIN entry. The timeout is always taken as seconds, so 30 becomes 30000 ms.
     * PedGetPinBlock gets 2 with groupId and format, where the master-key path passes 1, 62 and 0.
     * isDukptKey true makes onPedPinBlockRet forward the raw data. The PAN is shaped as in
     * inputOnlinePinByArea.
     */
    @JavascriptInterface
    public void inputOnlinePinDukpt(int groupId, int format, int timeout, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePinDukpt");
        LogUtil.si(getClass(),"grpid "+groupId);
        LogUtil.si(getClass(),"fmt "+format);
        LogUtil.si(getClass(),"timeout "+timeout);
        LogUtil.si(getClass(),"panBlock "+panBlock);
        validateNull(lenLimit, "lenLimit");
        ListenerLock = false;
        isDukptKey = true;
        LogUtil.si(getClass(), "lenLimit " + BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
        mPosSecManager.registerListener(pinEventListener);

        String strLimit = "";
        for (int i = 0; i < lenLimit.length; i++) {
            strLimit += lenLimit[i];
            if (i < (lenLimit.length - 1)) strLimit += ',';
        }

        if (panBlock == null) {
            panBlock = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String strFormat = String.format("%%0%dd", 16 - panBlock.length());
            String strPanPad = String.format(strFormat, 0);
            panBlock = strPanPad + panBlock;
        }
        //取PAN去掉最后一位后的右12位，左补0到16位
        String pan = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        String pan1 = pan;
        for (int i = 0; i < (16 - pan.length()); i++)
            pan1 = "0" + pan1;
        byte[] panBlockByte = new byte[24];
        System.arraycopy(pan1.getBytes(), 0, panBlockByte, 0, 16);
        System.arraycopy(new byte[8], 0, panBlockByte, 16, 8);
        int nRet = mPosSecManager.PedGetPinBlock(2, groupId, format, timeout * 1000, panBlockByte,strLimit);
        LogUtil.si(getClass(), "PedGetPinBlock iRet = " + nRet);

    }
    

	/**
	 * Passes the call straight to PedGetMacDukpt and returns its code. dataLen and mac are output
	 * holders filled by the device.
	 */
	@JavascriptInterface
	public int calMacForDukpt(int kId,int algMode,byte[] data,PosByteArray dataLen,PosByteArray mac){
		LogUtil.si(getClass(), "进入calMacForDukpt:"
				+ BCDHelper.bcdToString(data, 0, data.length));
		return mPosSecManager.PedGetMacDukpt(kId, algMode, data, dataLen, mac);
	}
	/**
	 * A null desData is replaced by 16 zero bytes. Note that the device call takes outbuf before
	 * ksn, in the opposite order to this method's parameters.
	 */
	@JavascriptInterface
	public int calDesForDukpt(int keyid, int alg, byte[] desData, int len, @NonNull
	byte[] initKsn, PosByteArray ksn,PosByteArray outbuf){
		LogUtil.si(getClass(), "进入calDesForDukpt:"
				+ BCDHelper.bcdToString(initKsn, 0, initKsn.length));
		if(desData == null){
			desData = new byte[16];
		}
		return mPosSecManager.PedDukptDes(keyid, alg, desData, len, initKsn, outbuf, ksn);
	}

	/**
	 * Reads the KSN for the next DUKPT operation into outksn and returns the device code.
	 */
	@JavascriptInterface
	public int getKsnForNextTime(int keyid, PosByteArray outksn){
		LogUtil.si(getClass(), "进入getKsnForNextTime");
		return mPosSecManager.PedGetDukptKsn(keyid, outksn);
	}
	/**
	 * Advances the DUKPT KSN for keyid and returns the device code.
	 */
	@JavascriptInterface
	public int IncreaseKsn(int keyid){
		LogUtil.si(getClass(), "进入IncreaseKsn");
		return mPosSecManager.PedDukptIncreaseKsn(keyid);
	}

	/**
	 * Only the system-service path reads this flag; local PIN entry always beeps through
	 * PinBeepStart.
	 */
	@JavascriptInterface
	public void setPinpadBeep(boolean pinpadBeep){
		this.beep = pinpadBeep;
	}
	/**
	 * Copies the named asset to a constant SD card folder as beep.wav. Whether the file exists
	 * afterwards is only logged.
	 */
	@JavascriptInterface
	public void setPinpadClickBeepAssert(@NonNull String assertName) throws IOException {
		FileOperate.copyFileToSD(this.androidContext, assertName, "/sdcard/pinpadService/raw/", "beep.wav");
		LogUtil.si(getClass(), "Click文件是否存在" + new File("/sdcard/pinpadService/raw/beep.wav").exists());
		LogUtil.si(getClass(), "Is it The Click file exists " + new File("/sdcard/pinpadService/raw/beep.wav").exists());
	}
	/**
	 * Same copy as the click sound, stored as voice.wav.
	 */
	@JavascriptInterface
	public void setPinpadVoiceAssert(@NonNull String assertName) throws IOException {
		FileOperate.copyFileToSD(this.androidContext, assertName, "/sdcard/pinpadService/raw/", "voice.wav");
		LogUtil.si(getClass(), "Click文件是否存在" + new File("/sdcard/pinpadService/raw/voice.wav").exists());
		LogUtil.si(getClass(), "Is it The Click file exists " + new File("/sdcard/pinpadService/raw/voice.wav").exists());
	}

	
	/**
	 * Creates a 2048-bit RSA pair for index 0 to 20. The private key is saved in PKCS#8 encoding
	 * as type 18 and the public key in X.509 encoding as type 17, replacing any pair at that
	 * index. The SaveKey results are not checked.
	 */
	@JavascriptInterface
	public void GenerateRsaKeyPair(int keyIndex) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
		KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
	    SecureRandom random = new SecureRandom();
	    keygen.initialize(2048, random);
	
	    KeyPair keyPair = keygen.genKeyPair();
	    byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
	    byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();

		LogUtil.si(getClass(), "rsa publickey format:" + keyPair.getPublic().getFormat() + " alg:" + keyPair.getPublic().getAlgorithm());
		LogUtil.si(getClass(), "rsa privatekey format:" + keyPair.getPrivate().getFormat() + " alg:" + keyPair.getPrivate().getAlgorithm());
		LogUtil.si(getClass(), "generate rsa publickey:" + BCDHelper.bcdToString(publicKeyBytes, 0, publicKeyBytes.length));
		LogUtil.si(getClass(), "generate rsa privatekey length:" + privateKeyBytes.length);

	    KeyTools.SaveKey(keyIndex, 18, privateKeyBytes);
	    KeyTools.SaveKey(keyIndex, 17, publicKeyBytes);
	}
	
	/**
	 * Deletes both halves of the pair at the index; the range check matches GenerateRsaKeyPair.
	 */
	@JavascriptInterface
	public void removeRSAKey(int keyIndex) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
	    KeyTools.DeleteKey(keyIndex, 18);
	    KeyTools.DeleteKey(keyIndex, 17);
	}


	/**
	 * Certificates are saved as type 19 at indexes 0 to 20, separate from the RSA key types 17 and
	 * 18.
	 */
	@JavascriptInterface
	public boolean storeCertificate(int certIndex,@NonNull byte[] certData) throws Exception {
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		validateNull(certData, "certData");
		return KeyTools.SaveKey(certIndex, 19,certData);
	}
	
	/**
	 * Returns whatever KeyTools holds at type 19 for the index.
	 */
	@JavascriptInterface
	public byte[] getCertificate(int certIndex) throws Exception {
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		return KeyTools.GetKeyBytes(certIndex, 19);
	}


	/**
	 * Returns the X.509-encoded public key. Any exception, including an index out of range, gives
	 * null.
	 */
	@JavascriptInterface
	public byte[] getRsaPublicKey(int keyIndex) {
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
			return KeyTools.GetKeyBytes(keyIndex, 17);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Expects X.509 encoding, as written by GenerateRsaKeyPair or produced by covertPublicKey.
	 * Bytes that cannot be parsed give null.
	 */
	private PublicKey getPublicKey(@NonNull byte[] publicKeyBytes){
		
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory;
		try {
		    keyFactory = KeyFactory.getInstance("RSA");
		    return keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (InvalidKeySpecException e) {
		    e.printStackTrace();
		}
		return null;
	}
	/**
	 * Expects PKCS#8 encoding as written by GenerateRsaKeyPair. Bytes that cannot be parsed give
	 * null.
	 */
	private PrivateKey getPrivateKey(@NonNull byte[] privateKeyBytes){
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
		KeyFactory keyFactory;
		try {
		    keyFactory = KeyFactory.getInstance("RSA");
		    return keyFactory.generatePrivate(keySpec);
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (InvalidKeySpecException e) {
		    e.printStackTrace();
		}
		return null;
	}
	/**
	 * Applies to all later RSA encrypt and decrypt calls on this binder, for example
	 * "RSA/ECB/NoPadding".
	 */
	@JavascriptInterface
	public void setRsaAlgPaddingMode(@NonNull String mode) throws Exception {
		validateNull(mode, "alg and padding mode");
		this.AlgPaddingMode = mode;
	}
	/**
	 * Encrypts with the stored public key. Any failure gives null, including a missing key,
	 * because encryptByRSA rejects a null key.
	 */
	@JavascriptInterface
	public byte[] encrypByRsaPub(int keyIndex,@NonNull byte[] data){
		byte []encData = null;;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
			encData = encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(keyIndex, 17)),data);
		}catch (Exception e){
			e.printStackTrace();
		}	    
	    return encData;
	}
	/**
	 * Encrypts with the stored private key; decryptByRsaPub reverses the result.
	 */
	@JavascriptInterface
	public byte[] encrypByRsaPri(int keyIndex,@NonNull byte[] data){
		byte []encData = null;;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(keyIndex, 18)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	/**
	 * Decrypts with the stored public key; this is the counterpart of encrypByRsaPri.
	 */
	@JavascriptInterface
	public byte[] decryptByRsaPub(int keyIndex,@NonNull byte[] data){
		byte []encData = null;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = decryptByRSA(getPublicKey(KeyTools.GetKeyBytes(keyIndex, 17)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	/**
	 * Decrypts with the stored private key. Failures give null, which the protect-key loaders
	 * below turn into an exception through validateNull.
	 */
	@JavascriptInterface
	public byte[] decryptByRsaPri(int keyIndex,@NonNull byte[] data) {
		byte []encData = null;
		try {
			validateMinNumber(keyIndex, "rsa index", 0);
			validateMaxNumber(keyIndex, "rsa index", 20);
		    encData = decryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(keyIndex, 18)), data);
		}catch (Exception e){
			e.printStackTrace();
		}
	    
	    return encData;
	}
	
	/**
	 * RSA加密
	 * @param key
	 * @param plainBytes
	 * @return
	 */
	private byte[] encryptByRSA(@NonNull Key key, @NonNull byte[] plainBytes) {
		// With the default PKCS1 padding and a 2048-bit key, input can be at most 256 - 11 = 245
		// bytes. Longer input throws inside the try and gives null.
		if(key == null || plainBytes == null){
			LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
			return null;
		}
		byte[] encryptBytes = null;
		try {
			Cipher cipher = Cipher.getInstance(AlgPaddingMode);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encryptBytes = cipher.doFinal(plainBytes, 0, plainBytes.length);
			String encStr = PosUtils.bytesToHexString(encryptBytes);
			LogUtil.si(PinpadBinder.class, "encryptByRSA:" + "plainBytes length: " + plainBytes.length
					+ "\n encryptByRSA: encryptBytes: " + encStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptBytes;
	}

	/**
	 * RSA解密
	 * @param key
	 * @param encryptBytes
	 * @return
	 */
	private byte[] decryptByRSA(@NonNull Key key, @NonNull byte[] encryptBytes) {
		// A wrong key or bad padding throws inside doFinal, so the method returns null.
		if(key == null || encryptBytes == null){
			LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
			return null;
		}
		byte[] plainBytes = null;
		try {
			Cipher cipher = Cipher.getInstance(AlgPaddingMode);
			cipher.init(Cipher.DECRYPT_MODE, key);
			plainBytes = cipher.doFinal(encryptBytes, 0, encryptBytes.length);
			String encStr = PosUtils.bytesToHexString(encryptBytes);
			LogUtil.si(PinpadBinder.class, "decryptByRSA: encryptBytes: " + encStr
					+ "\n decryptByRSA: plainBytes length: " + plainBytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainBytes;
	}
	
	/**
	 * The decrypted bytes are hex-encoded and loaded as the area's TLK, so 16 bytes become 32 hex
	 * characters. Area 0 passes the check here but is rejected by loadProtectKeyByArea.
	 */
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedData,int area) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+" encryptedData="+BCDHelper.bcdToString(encryptedData,0,encryptedData.length)+" area="+area);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedData, "encryptedData");
		byte[] decData = decryptByRsaPri(rsaIndex, encryptedData);
		validateNull(decData, "decryptByRsaPri data");
		LogUtil.si(getClass(), "decData length="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData,0,decData.length));
	}
	/**
	 * Uses only bytes [start, end) of the RSA plaintext. For example, start 0 and end 16 of a
	 * 256-byte plaintext load 16 bytes. An end beyond the plaintext length throws from arraycopy.
	 */
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedData,int area,int decryptedIndexStart,int decryptedIndexEnd) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+" encryptedData="+BCDHelper.bcdToString(encryptedData,0,encryptedData.length)+
				" area="+area+" decryptedIndexStart="+decryptedIndexStart+" decryptedIndexEnd="+decryptedIndexEnd);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedData, "encryptedData");
		validateMinNumber(decryptedIndexStart, "decryptedIndexStart", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", decryptedIndexStart);
		byte[] decData = new byte[decryptedIndexEnd-decryptedIndexStart];
		byte[] tmp = decryptByRsaPri(rsaIndex, encryptedData);
		validateNull(tmp, "decryptByRsaPri data");
		LogUtil.si(getClass(), "tmp length="+tmp.length);
		System.arraycopy(tmp, decryptedIndexStart, decData, 0, decData.length);
		LogUtil.si(getClass(), "decData length="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData,0,decData.length));
	}

	/**
	 * Hex with an odd length gets a trailing '0', so "ABC" becomes "ABC0" before packing.
	 */
	private byte[] mac(@NonNull String data,int keyIndex) throws Exception {
		if(data.length() % 2 != 0){
			LogUtil.si(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length() + "noninteger，need to be complemented");
			data = data + '0';
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		return mac(bcdData,keyIndex);
	}


	/**
	 * Example: 9 bytes 11 22 33 44 55 66 77 88 AA give two blocks, and the XOR is BB 22 33 44 55
	 * 66 77 88. Its hex text "BB22334455667788" becomes 16 ASCII bytes. The first 8 are
	 * hex-encoded and encrypted with keyIndex, the result is XORed with the last 8 and encrypted
	 * again, and the first 8 hex characters are returned as bytes.
	 */
	private byte[] mac(@NonNull byte[] data,int keyIndex) throws Exception {
		int blockNo = (data.length+7)/8;
		int offs = 0;
		byte[] edata = null;
		byte[] byteVector = null;
		for( int i=0; i<blockNo; i++ ){
			// a short last block is zero-padded to 8 bytes
			byteVector = new byte[8];
			if( i != blockNo -1 ){
				System.arraycopy(data, offs,byteVector, 0, 8);
				offs += 8;
			}else
				System.arraycopy(data, offs,byteVector, 0, data.length-offs);
			if( i != 0 )
				byteVector = PSAM.XOR(edata, byteVector);
			edata = byteVector;
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));

		// edata is a single 8-byte block here, so taking its last 8 bytes takes all of it.
		edata = PSAM.bytes2HexString(PSAM.subByte(edata, edata.length-8, edata.length)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(edata));

		String das = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 8));
		LogUtil.si(getClass(), "TM3:" + das);
		LogUtil.si(getClass(), "encryptDataByindex:[index] = "+keyIndex+" [data] = " + das);

		das = encryptDataByindex(keyIndex, das);
		LogUtil.si(getClass(), "TM4--das:" + das);

		byte[] dasBytes = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasBytes));

		das = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(dasBytes,
				PSAM.subByte(edata, 8, 16))));
		LogUtil.si(getClass(), "TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);
	}
	/**
	 * SM4 form of mac(String), with the same odd-length padding.
	 */
	private byte[] macSM4(@NonNull String data,int keyIndex) throws Exception {
		if(data.length() % 2 != 0){
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length() + "noninteger，need to be complemented");
			data = data + '0';
		}
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		return macSM4(bcdData,keyIndex);
	}

	/**
	 * Same scheme as mac(byte[]) but with 16-byte blocks, so the hex text is 32 ASCII bytes, split
	 * into two halves of 16.
	 */
	private byte[] macSM4(@NonNull byte[] data,int keyIndex) throws Exception {
		LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data,0,data.length));
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data,0,data.length));
		int blocks = (data.length + 15) / 16;
		int offs = 0;
		byte[] edata = null;
		byte[] byteVector = null;
		for( int i=0; i< blocks; i++ ){
			// a short last block is zero-padded to 16 bytes
			byteVector = new byte[16];
			if( i != blocks -1 ){
				System.arraycopy(data, offs, byteVector, 0, 16);
				offs += 16;
			}else
				System.arraycopy(data, offs, byteVector, 0, data.length-offs);
			if( i != 0 )
				byteVector = PSAM.XOR(edata, byteVector);
			edata = byteVector;
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));

		edata = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 16)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(edata));

		String das = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 16));
		LogUtil.si(getClass(), "TM3:" + das);

		das = encryptDataByindex(keyIndex, das);
		LogUtil.si(getClass(), "TM4--das:" + das);

		byte[] dasBytes = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(dasBytes));

		das = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(dasBytes,
				PSAM.subByte(edata, 16, 32))));
		LogUtil.si(getClass(), "TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);
	}

	/**
	 * Encrypts hex data with PedDes mode 1 at the given index and returns hex of the same length.
	 * This is the device step behind both software MAC rounds.
	 */
	private String encryptDataByindex(int index, @NonNull String data) throws Exception {
		if (data == null){
			throw new Exception("Data should not be null");
		}

		byte[] bcdData = new byte[data.length()/2 + data.length()%2];
		bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData["+bcdData.length+"] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] pbOutData = new byte[bcdData.length];
		spdev.PedDes(index, bcdData.length, bcdData, pbOutData, 1);

		LogUtil.si(getClass(), "加密后的数据:"+BCDHelper.hex2DebugHexString(pbOutData, pbOutData.length));
		LogUtil.si(getClass(), "Encrypted data:"+BCDHelper.hex2DebugHexString(pbOutData, pbOutData.length));
		return BCDHelper.bcdToString(pbOutData,0,pbOutData.length);
	}

	/**
	 * Signs the UTF-8 bytes of data with the private key at type 18. A missing key makes
	 * getPrivateKey return null, and initSign then throws.
	 */
	public byte[] signBySha256WithRsa(int privateRsaKeyIndex,String data) throws Exception {
		validateMinNumber(privateRsaKeyIndex, "rsa index", 0);
		validateMaxNumber(privateRsaKeyIndex, "rsa index", 20);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(getPrivateKey(KeyTools.GetKeyBytes(privateRsaKeyIndex, 18)));
		sig.update(data.getBytes("UTF-8"));
		byte[] signature = sig.sign();
		return signature;
	}

	/**
	 * Verifies with the public key at type 17 over the UTF-8 bytes of origData; a missing key
	 * throws from initVerify.
	 */
	public boolean verifySignBySha256WithRsa(int publicRsaKeyIndex,byte[] signature,String origData) throws Exception {
		validateMinNumber(publicRsaKeyIndex, "rsa index", 0);
		validateMaxNumber(publicRsaKeyIndex, "rsa index", 20);
		Signature sig = Signature.getInstance("SHA256withRSA");
		PublicKey pub = getPublicKey(KeyTools.GetKeyBytes(publicRsaKeyIndex, 17));
		sig.initVerify(pub);
		sig.update(origData.getBytes("UTF-8"));
		boolean verify = sig.verify(signature);
		return verify;
	}

	/**
	 * getKeyIndex receives mKeyId as the area and mKcvMode as the id. For example, KeyExists(2, 5,
	 * 3) looks up index (2 - 1) * 1000 + 5 = 1005 with type 3. Type 1 looks up index mKeyId
	 * directly, and other types return false. Range errors are caught and give false.
	 */
	public boolean KeyExists(int mKeyId,int mKcvMode,int mKeyType) {
		String Kcv = null;
		switch (mKeyType) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
			try {
				Kcv = KeyTools.GetKeyString(getKeyIndex(mKeyId, mKeyType,mKcvMode), mKeyType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				Kcv = KeyTools.GetKeyString(getKeyIndex(mKeyId, 2,mKcvMode), 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				Kcv = KeyTools.GetKeyString(mKeyId, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		
		default:
			break;
		}
		if (Kcv == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks for a stored TLK at area mKeyId; the id argument 0 plays no part for type 1.
	 */
	public boolean KeyTlkExists(int mKeyId) {
		return KeyExists(mKeyId, 0, 1);
	}

	/**
	 * Saves the bytes unchanged as type 17. The RSA helpers later read them with
	 * X509EncodedKeySpec, as produced by covertPublicKey.
	 */
	public boolean loadRsaPublicKey(int keyIndex,byte[] publicKey) throws Exception {
		validateMinNumber(keyIndex, "rsa index", 0);
		validateMaxNumber(keyIndex, "rsa index", 20);
		try {
			return KeyTools.SaveKey(keyIndex, 17, publicKey);
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}


    //modulus and exponent given as hex strings, returns the encoded RSA public key
    public byte[] covertPublicKey(String modulus, String exponent) {
        try {
            // Hex strings are read as non-negative, so "010001" gives 65537.
            BigInteger modulusValue = new BigInteger(modulus, 16);
            BigInteger exponentValue = new BigInteger(exponent, 16);
            return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue)))
                    .getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    //modulus and exponent given as two's-complement bytes, returns the encoded RSA public key
    public byte[] covertPublicKey(byte[] modulus, byte[] exponent) {
        try {
            // The bytes are read as two's complement, so a first byte with its top bit set gives a
            // negative value; {0x01, 0x00, 0x01} gives 65537.
            BigInteger modulusValue = new BigInteger(modulus);
            BigInteger exponentValue = new BigInteger(exponent);
            return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue)))
                    .getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes device PIN events to pinpad_listener and the EMV kernel. Callbacks that end an entry
     * unregister it and call AppUtil.TransEnd first. Every callback except the log-only ones
     * swallows exceptions, including a missing listener.
     */
    private class PinEventListener implements PosSecurityManager.EventListener {

        //Notification of PIN keyboard input： press an key
        @Override
        public void onKeyboardInput(PosSecurityManager manager, int keydata) {
            LogUtil.si(this.getClass(), "onKeyboardInput:" + keydata);
            // Codes outside 0 to 36 are dropped without a beep or a listener call.
            if (keydata < 0 || keydata > 36) {
                return;
            }
            PinBeepStart();
            try {
                pinpad_listener.onInput(keydata, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //error callback
        @Override
        public void onError(PosSecurityManager manager, int keydata, int result) {
            // Ends the entry, then dispatches on result. keydata 131, 134 and 135 equal
            // ONLINE_PIN, OFFLINE_PIN and OFFLINE_EN_PIN, and they choose which kernel setter gets
            // the code. Verify type 1 means cipher, 0 plain and 2 online.
            LogUtil.si(this.getClass(), "onError:" + keydata + " " + result);
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                switch (result) {
                    // Result 2 counts as a confirmation. Only an online entry (131) sets the
                    // kernel result to 0.
                    case 2:
                        PinBeepStart();
                        if (keydata == 131) {
                            //设置联机密码验证结果
                            LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // These three codes are handled as cancellation. In E-Data mode the kernel
                    // code depends on the verify type and on forced PIN bypass: bypass gives -14,
                    // or 0 for online, and onConfirm; otherwise -7 and onCancel. Outside that
                    // mode, keydata picks the setter and -7 is used.
                    case 64524:
                    case 65531:
                    case 65533:
                        PinBeepStart();
                        if (Property.getInstance().getPinPadEDataMode()) {
                            LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--" + GlobalTransData.getInstance().getPinVerifyType());
                            LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--" + Property.getInstance().isIfForceSupportPinByPass());
                            if (Property.getInstance().isIfForceSupportPinByPass()) {    //Support pin by pass
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(this.getClass(), "脱机密文pin直接确认输入,强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
                                    LogUtil.si(this.getClass(), "脱机明文pin直接确认输入,强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
                                    LogUtil.si(this.getClass(), "联机pin直接确认输入,强制pin by pass，验证码 0");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                                }
                                pinpad_listener.onConfirm(null, true);
                            } else {   //No Support pin by pass
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(this.getClass(), "脱机密文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
                                    LogUtil.si(this.getClass(), "脱机明文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
                                    LogUtil.si(this.getClass(), "联机pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                                }
                                pinpad_listener.onCancel();
                            }
                        } else {   //非电子现金模式
                            LogUtil.si(this.getClass(), "Pinpad input Cancel common Mode");
                            if (keydata == 131) {
                                LogUtil.si(this.getClass(), "联机密码用户取消,验证码-7");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                            } else if (keydata == 134 || keydata == 135) {
                                LogUtil.si(this.getClass(), "脱机密码用户取消,验证码-7");
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
                                } else {
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                                }
                            }
                            pinpad_listener.onCancel();
                        }
                        break;
                    // For an online entry, forced bypass sets 0 and otherwise -14. onConfirm
                    // follows in either case.
                    case 65532:
                        PinBeepStart();
                        if (keydata == 131) {
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                            } else {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                            }
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // Online and 134 entries get -14 before onError; other keydata values, such as
                    // 135, only reach onError.
                    case 65535:
                        if (keydata == 131) {
                            LogUtil.se(this.getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (keydata == 134) {
                            LogUtil.se(this.getClass(), "脱机密码输入超时,验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                            }
                        }
                        pinpad_listener.onError(result);
                        break;
                    // Passed to onError without any kernel update.
                    case 65229:
                        pinpad_listener.onError(result);
                        break;
                    // An online entry gets -7 before onError.
                    case 65230:
                        if (keydata == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        }
                        pinpad_listener.onError(result);
                        break;
                    // Same online handling as 65532. Offline entries (134, 135) get -14 through
                    // the setter for their verify type, then onConfirm.
                    case 65231:
                        if (keydata == 131) {
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                            } else {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                            }
                        } else if (keydata == 134 || keydata == 135) {
                            LogUtil.si(this.getClass(), "脱机密码直接确认，验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                            }
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // Offline entries get -2 through the setter for their verify type before
                    // onError.
                    case 64519:
                    case 64520:
                    case 64522:
                        if (keydata == 134 || keydata == 135) {
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-2);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
                            }
                        }
                        pinpad_listener.onError(result);
                        break;
                    // Any other code sets -13 for online entries and reaches onError unchanged.
                    default:
                        if (keydata == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                        }
                        pinpad_listener.onError(result);
                        break;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Logged only.
         */
        @Override
        public void onInfo(PosSecurityManager manager, int keydata, int result) {
            LogUtil.si(this.getClass(), "onKeyboardonInfo:" + keydata + " " + result);
        }

        //encrypted PIN block callback
        @Override
        public void onPedPinBlockRet(PosSecurityManager manager, int keydata, byte[] pininfo) {    //packet length + encrypted data
            // Example for the master-key case: pininfo {0x08, b1..b8} gives 16 hex characters, and
            // the listener receives the ASCII bytes of that text, 16 bytes. In the DUKPT case the
            // whole array, length byte included, is forwarded. Both cases end the entry and set
            // the online result to 0.
            try {
                LogUtil.si(this.getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(pininfo, pininfo.length));
                if (!isDukptKey) {            //master key: pin block length followed by the pin block
                    int packetLength = pininfo[0];      //取出密文报文长度
                    byte[] pinData = new byte[packetLength];
                    System.arraycopy(pininfo, 1, pinData, 0, packetLength);
                    String pinCipher = BCDHelper.bcdToString(pinData, 0, packetLength);
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();

                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(pinCipher.getBytes(), false);
                } else {    //DUKPT: the raw data is passed on unchanged
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();

                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(pininfo, false);
                }
            } catch (Exception ex) {
            }

        }

        //offline PIN verification result
        @Override
        public void onPedVerifyPin(PosSecurityManager manager, int keydata, byte[] result) {
            // Status words come from result[1] and result[2]; 63 C2, for example, gives errorcode
            // 0x63C2 = 25538. 9000 sets 0 and confirms. 63Cx with x = 0 sets -22, and other values
            // go to onError. 6983 and 6984 set -22, and everything else sets -4. A null result
            // throws at result[1] and is swallowed, so nothing is reported.
            try {
                LogUtil.si(this.getClass(), "onPedVerifyPin:" + keydata);
                if (result != null) {
                    LogUtil.si(this.getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(result, result.length));
                }
                byte SW1;
                byte SW2;
                short errorcode;
                if (result[1] >= 0) {
                    SW1 = result[1];
                } else {
                    SW1 = (byte) (result[1] + 256);
                }
                if (result[2] >= 0) {
                    SW2 = result[2];
                } else {
                    SW2 = (byte) (result[2] + 256);
                }
                errorcode = (short) (((SW1 & 0xff) << 8) + (SW2 & 0xff));
                LogUtil.si(this.getClass(), "errorcode:" + errorcode);
                //9000 验证成功
                if (SW1 == (byte) 0x90 && SW2 == (byte) 0x00) {
                    LogUtil.si(this.getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(0);                 //通知内核，设置验证结果
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(0);
                    }
                    pinpad_listener.onConfirm(null, true);
                }
                //63Cn  验证失败并且还可以继续验证n次
                else if (SW1 == (byte) 0x63 && (byte) (SW2 & 0xC0) == (byte) 0xC0) {
                    LogUtil.si(this.getClass(), "脱机密文验证失败!还有" + (byte) (SW2 - (byte) 0xC0) + "次机会!");
                    if (SW2 == (byte) 0xC0) {
                        //设置验证码为-22
                        LogUtil.si(this.getClass(), "设置-22验证码");
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                        } else {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                        }
                    } else {
                        // With tries left on a cipher PIN, EmvGetEncPinRandom must return 0.
                        // Otherwise the reported code becomes 0x6985 = 27013.
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            if (PbocAppActivity.getInstance().EmvGetEncPinRandom() != 0) {
                                LogUtil.se(this.getClass(), "脱机密文随机码获取失败");
                                errorcode = (short) 0x6985;
                            }
                        }
                    }
                    pinpad_listener.onError(errorcode);          //返回验证失败结果
                }
                //6983/6984 验证失败并且pin已经被锁死,不允许继续验证
                else if (SW1 == (byte) 0x69 && (SW2 == (byte) 0x83 || SW2 == (byte) 0x84)) {
                    LogUtil.se(this.getClass(), "脱机密文验证失败!69或83错误,设置-22验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    }
                    pinpad_listener.onError(errorcode);
                }
                //其他验证失败不允许继续验证
                else {
                    LogUtil.se(this.getClass(), "脱机密文验证失败!设置-4验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-4);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-4);
                    }
                    pinpad_listener.onError(errorcode);
                }
            } catch (Exception ex) {
            }
        }

        //PIN keyboard layout callback
        @Override
        public void onKeyboardShow(PosSecurityManager manager, byte[] keyvalue, int result) {
            // Handles only the first layout of an entry and stores its key count in SpButtonNum.
            // Mode 0 keeps the device order in randomKeys and shows the listener positions 0 to 8
            // as '1' to '9' and position 10 as '0'; other positions keep the device bytes. That
            // mode needs at least 11 entries. Mode 1 forwards keyvalue unchanged.
            LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keyvalue.length + " data = " + BCDHelper.hex2DebugHexString(keyvalue, keyvalue.length));
            LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + result);

            if (!ListenerLock) {
                try {
                    ListenerLock = true;
                    SpButtonNum = keyvalue.length;
                    if (keyBoardMode == 0) {    //native随机按键
                        randomKeys = new byte[keyvalue.length];
                        byte[] sequenceKeys = new byte[keyvalue.length];
                        System.arraycopy(keyvalue, 0, randomKeys, 0, keyvalue.length);
                        System.arraycopy(keyvalue, 0, sequenceKeys, 0, keyvalue.length);
                        sequenceKeys[0] = '1';
                        sequenceKeys[1] = '2';
                        sequenceKeys[2] = '3';
                        sequenceKeys[3] = '4';
                        sequenceKeys[4] = '5';
                        sequenceKeys[5] = '6';
                        sequenceKeys[6] = '7';
                        sequenceKeys[7] = '8';
                        sequenceKeys[8] = '9';
                        sequenceKeys[10] = '0';

                        LogUtil.si(this.getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(this.getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(this.getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(sequenceKeys, sequenceKeys.length));
                        LogUtil.si(this.getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(sequenceKeys, sequenceKeys.length));
                        pinpad_listener.onPinpadShow(sequenceKeys);
                    } else {        //顺序按键
                        pinpad_listener.onPinpadShow(keyvalue);
                    }
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Logged only.
         */
        @Override
        public void onHwSelfCheckRet(PosSecurityManager manager, int ret, int info) {
            LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + ret);
        }

        /**
         * Logged only; sensor handling goes through sensorBroadcastReceiver instead.
         */
        @Override
        public void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extra) {
            LogUtil.si(this.getClass(), "onHwSensorTriggered:" + sensor);
        }

        /**
         * Logged only.
         */
        @Override
        public void onPedKeyManageRet(PosSecurityManager manager, int ret) {
            LogUtil.si(this.getClass(), "onPedKeyManageRet:" + ret);
        }
    }

    /**
     * Reacts only to state 1; a missing extra reads as -1 and does nothing.
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(this.getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(this.getClass(), "Enter the sensorBroadcastReceiver");
            // When a serial key is stored, the write result is reported first. Then every
            // persisted key file is deleted; the device slots are not changed here. Exceptions are
            // logged and stop the remaining steps.
            int State = intent.getIntExtra("state", -1);
            if (State == 1) {
                try {
                    if (KeyTools.GetKeyString(1, 16) != null) {
                        validateSdkVersion("2.1.26_20170608");
                        mPosSecManager.PedSetWriteKeyResult(1, 0);
                    }
                    KeyTools.deleteAllPersistFiles();            //删除注入的密钥
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
