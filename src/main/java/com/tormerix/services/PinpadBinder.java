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

public class PinpadBinder extends BaseService {
    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
            if (intent.getIntExtra("state", -1) == 1) {
                try {
                    if (KeyTools.GetKeyString(1, 16) != null) {
                        validateSdkVersion("2.1.26_20170608");
                        mPosSecManager.PedSetWriteKeyResult(1, 0);
                    }
                    KeyTools.deleteAllPersistFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    public static final int ONLINE_PIN = 0x83;
    public static final int OFFLINE_PIN = 0x86;
    public static final int OFFLINE_EN_PIN = 0x87;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String TAG = "AIDLPinpad";
    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = MODE_RANDOM;


    private byte[] randomKeys = null;


    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    private boolean beep = true;
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private sensorBroadcastReceiver receiver = null;
    private boolean ifDebufSN = false;
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

    private int ONEROW = 6;
    private int MAXINDEX = 64;
    private int MAXROWS = MAXINDEX / ONEROW;

    public PinpadBinder(@NonNull Context androidContext) {
        this.androidContext = androidContext;
        spdev.PedSetIntervaltime(10);
        LogUtil.si(getClass(), "获取PinpadBinder");
        LogUtil.si(getClass(), "Get the PinpadBinder");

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
        this.androidContext.registerReceiver(receiver,filter);

        PinpadBeepManager.getInstance().InitRadio();
    }

    @JavascriptInterface
    public void PinBeepStart(){
        PinpadBeepManager.getInstance().beep();
    }


    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if ((mode == MODE_FIXED) || (mode == MODE_RANDOM)) {
            GlobalTransData.getInstance().setPinpadMode(mode);
            this.keyBoardMode = mode;
        } else {
            throw new Exception("The pinpad mode went wrong");
        }
    }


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


    @JavascriptInterface
    public void inputOfflinePin(@NonNull byte[] length, int timeout) throws Exception {
        int iRet;
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;
        String len = "";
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


    @JavascriptInterface
    public boolean format() throws Exception {
        boolean ret;

        int iret;
        iret = spdev.PedErase();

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


    @JavascriptInterface
    public void setPinpadLayout(@NonNull byte[] map) throws Exception {
        byte[] tempKeyMap;
        if (SpButtonNum == 0) {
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
        System.arraycopy(map, 0, tempKeyMap, 0, map.length);
        int iRet;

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
        LogUtil.si(getClass(), "switchFixToRandomBytes");
        LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
        System.arraycopy(map, 0, KeyMapFinal, 0, map.length);
        LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(KeyMapFinal, KeyMapFinal.length));
        for (int i = 0; i < random.length; i++) {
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
        PosByteArray random = spdev.getRandom(len);
        LogUtil.si(getClass(), "获取随机数byte为：" + BCDHelper.bcdToString(random.buffer, 0, random.buffer.length));
        LogUtil.si(getClass(), "Get the random number byte is：" + BCDHelper.bcdToString(random.buffer, 0, random.buffer.length));
        return BCDHelper.bcdToString(random.buffer, 0, len);
    }

    @JavascriptInterface
    public void ClosePinpad() {
        mPosSecManager.PedCancelPinBlock();
    }

    @JavascriptInterface
    public boolean LoadKey(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;
        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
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

    @JavascriptInterface
    public int LoadKeyI(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;
        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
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

    @JavascriptInterface
    public boolean LoadKeySM4(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int iKeyLen, @NonNull byte[] bufIn, int algMode, byte[] aucCheckBufIn) throws Exception {
        int iRet;

        byte[] cvCheckBuf = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIndex + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIndex + " dstKeyLen:" + iKeyLen + " bufIn:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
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


}
