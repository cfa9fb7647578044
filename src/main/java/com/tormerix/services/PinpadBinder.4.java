package com.tormerix.services;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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

    private void sTlk() {
        LogUtil.si(getClass(), "sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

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

    @JavascriptInterface
    public String calcKcvForWorkKeyByArea(int areaIndex, int mk, int key) throws Exception {
        byte[] kcvData = new byte[9];
        kcvData[0] = 0x08;
        validateMinNumber(areaIndex, "area", 1);
        validateMaxNumber(areaIndex, "area", 60);
        validateMinNumber(mk, "mkid", 1);
        validateMaxNumber(mk, "mkid", 1000);
        if (!OwnerPermission(areaIndex, mk, key)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (key) {
            case 1:
                if (!LoadTpkOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(2, 62, 0, kcvData);
            case 2:
                if (!LoadTekOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(2, 62, 0, kcvData);
            case 3:
                if (!LoadTakOfArea(areaIndex, mk)) return null;
                return spdev.PedGetKcv(2, 62, 0, kcvData);
            default:
                throw new Exception("KeyType does not exist");
        }
    }

    @JavascriptInterface
    public String encryptDataByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, key)) {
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

    public String encryptDataCBCByArea(int area, int areaIndex, int key, @NonNull String data, @NonNull String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, areaIndex, key)) {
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

    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, key)) {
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

    @JavascriptInterface
    public String decryptDataByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, key)) {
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

    public String decryptDataCBCByArea(int area, int areaIndex, int key, @NonNull String data, @NonNull String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, areaIndex, key)) {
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

    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int areaIndex, int key, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(areaIndex, "mkid", 1);
        validateMaxNumber(areaIndex, "mkid", 1000);
        if (!OwnerPermission(area, areaIndex, key)) {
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
        System.arraycopy(macRetArr, 0, newMacRetArr, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(newMacRetArr, newMacRetArr.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(newMacRetArr, newMacRetArr.length));
        return BCDHelper.bcdToString(newMacRetArr, 0, newMacRetArr.length);
    }

}
