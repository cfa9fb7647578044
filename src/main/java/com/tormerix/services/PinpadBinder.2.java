package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SMS4;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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

    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        return loadTlk(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "The length of the keyValue ", 32);
        return loadTlkSM4(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkId, @NonNull String keyValue, String kcv) throws Exception {
        boolean result;
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(keyValue, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkId, "tmkid", 1);
        validateMaxNumber(tmkId, "tmkid", 1000);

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
            result = LoadKey(2, 61, 2, 62, tmkKey.length, tmkKey, 1, kcv_buf);
            if (result) {
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue + "&" + kcv);
            }
        } else {//kcv为空
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "KCV is null");
            result = LoadKey(2, 61, 2, 62, tmkKey.length, tmkKey, 0, new byte[5]);
            if (result) {
                result = KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2, "havetlk&" + keyValue);
            }
        }
        return result;
    }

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

    @JavascriptInterface
    public boolean loadMacKeyByArea(int area, int mkId, @NonNull String keyValue, String kcv) throws Exception {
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

        if (LoadTmkOfArea(area, mkId)) {
            if (kcv != null) {
                byte[] tmkKey = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] strKCV = BCDHelper.stringToBcd(kcv, kcv.length());
                result = LoadKey(2, 62, 4, 62, tmkKey.length, tmkKey, 1, strKCV);
                if (result) {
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

}
