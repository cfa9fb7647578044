package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class PinpadBinder extends BaseService {
    private OnPinInputListener pinpad_listener = null;
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();   //密码管理类对象
    private PinEventListener pinEventListener = new PinEventListener();

    /**
     * Mode 0 takes the device's shuffled layout and shows the listener the digits in order; mode 1
     * passes the device layout on unchanged.
     */
    private int keyBoardMode = 1;  //0--native随机按键，1--sequence顺序不随机
    private byte[] randomKeys = null;
    /**
     * Count of buttons in the last handled layout, taken from the keyvalue length.
     */
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    /**
     * Chooses how onPedPinBlockRet reads the PIN block: length-prefixed and turned to hex when
     * false, raw when true.
     */
    private boolean isDukptKey = false;

    //modulus and exponent given as hex strings, returns the encoded RSA public key
    public byte[] covertPublicKey(String modulus, String exponent) {
        try {
            // The strings are read as hex with no prefix, so a "0x" start or non-hex characters
            // throw NumberFormatException, which is not caught here.
            BigInteger modulusValue = new BigInteger(modulus, 16);
            BigInteger exponentValue = new BigInteger(exponent, 16);
            // Only the two checked key exceptions give null; callers must handle null.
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
            // The bytes are read as signed two's complement, so a modulus whose first byte is 0x80
            // or higher comes out negative unless a 0x00 byte is put in front.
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

    private class PinEventListener implements PosSecurityManager.EventListener {

        //Notification of PIN keyboard input： press an key
        @Override
        public void onKeyboardInput(PosSecurityManager manager, int keydata) {
            LogUtil.si(this.getClass(), "onKeyboardInput:" + keydata);
            // Values outside 0 to 36 are dropped without a beep and without reaching the listener.
            if (keydata < 0 || keydata > 36) {
                return;
            }
            PinBeepStart();
            try {
                // Each key press is passed on as its own code; no digits are collected here.
                pinpad_listener.onInput(keydata, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //error callback
        @Override
        public void onError(PosSecurityManager manager, int keydata, int result) {
            LogUtil.si(this.getClass(), "onError:" + keydata + " " + result);
            // Every onError ends the PIN session, so the listener comes off and the transaction
            // end runs before any result is reported.
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                switch (result) {
                    case 2:
                        PinBeepStart();
                        // keydata 131 is the online PIN entry and 134/135 the offline ones, going
                        // by the log texts; only those tell the EMV core a result, other keydata
                        // values reach the listener alone.
                        if (keydata == 131) {
                            //设置联机密码验证结果
                            LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 64524:
                    case 65531:
                    case 65533:
                        PinBeepStart();
                        // In E-Data mode a cancel is reported by PIN verify type (0 plain offline,
                        // 1 encrypted offline, 2 online). With forced PIN bypass the listener sees
                        // a confirm, not a cancel, and offline types give the core -14.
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
                            // Outside E-Data mode a cancel always reaches onCancel; the core is
                            // told -7 only for keydata 131, 134 or 135.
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
                    case 65532:
                        PinBeepStart();
                        // Confirm without digits: the online result depends on the forced-bypass
                        // flag, 0 when set and -14 when not.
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
                    // Timeout cases give no beep; offline timeout is reported only for keydata
                    // 134, not 135.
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
                    case 65229:
                        pinpad_listener.onError(result);
                        break;
                    case 65230:
                        if (keydata == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        }
                        pinpad_listener.onError(result);
                        break;
                    // Same handling as 65532 for online PIN, and it also reports offline PIN with
                    // -14, still ending in onConfirm.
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
                    case 64519:
                    case 64520:
                    case 64522:
                        // These codes give the core -2 for offline PIN only; an online entry is
                        // passed to the listener alone.
                        if (keydata == 134 || keydata == 135) {
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-2);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
                            }
                        }
                        pinpad_listener.onError(result);
                        break;
                    default:
                        // Any code not listed gives online PIN -13 and reaches the listener as an
                        // error.
                        if (keydata == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                        }
                        pinpad_listener.onError(result);
                        break;
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onInfo(PosSecurityManager manager, int keydata, int result) {
            LogUtil.si(this.getClass(), "onKeyboardonInfo:" + keydata + " " + result);
        }

        //encrypted PIN block callback
        @Override
        public void onPedPinBlockRet(PosSecurityManager manager, int keydata, byte[] pininfo) {    //packet length + encrypted data
            try {
                LogUtil.si(this.getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(pininfo, pininfo.length));
                if (!isDukptKey) {            //master key: pin block length followed by the pin block
                    // The first byte is the length of the PIN block that follows. With pininfo[0]
                    // = 8, bytes 1 to 8 are copied and turned into a 16-character hex string. It
                    // is read as a signed byte, and a value larger than the remaining data throws
                    // into the empty catch.
                    int packetLength = pininfo[0];      //取出密文报文长度
                    byte[] pinData = new byte[packetLength];
                    System.arraycopy(pininfo, 1, pinData, 0, packetLength);
                    String pinCipher = BCDHelper.bcdToString(pinData, 0, packetLength);
                    // Unregistering before TransEnd and the callbacks keeps late events from the
                    // security manager off this listener once the result is final.
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();

                    // The core is told the online PIN succeeded before the listener runs, so the
                    // transaction flow can go on whatever the listener does.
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
                // Packs the status word into one value for the listener. For 63 C2 this gives
                // 0x63C2 (25538); 90 00 comes out negative (-28672) because the cast is to short.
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
                    // 63 C0 means no tries are left, so the core gets -22, the same code as a
                    // blocked PIN in the 6983/6984 branch.
                    if (SW2 == (byte) 0xC0) {
                        //设置验证码为-22
                        LogUtil.si(this.getClass(), "设置-22验证码");
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                        } else {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                        }
                    } else {
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            // With tries left on encrypted offline PIN a fresh card random is
                            // fetched for the next attempt; if that fails the listener gets 0x6985
                            // in place of the card's 63Cn, and the core is not told here.
                            if (PbocAppActivity.getInstance().EmvGetEncPinRandom() != 0) {
                                LogUtil.se(this.getClass(), "脱机密文随机码获取失败");
                                errorcode = (short) 0x6985;
                            }
                        }
                    }
                    // The listener hears of every failure branch through onError, while only the
                    // 9000 branch calls onConfirm.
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
            LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keyvalue.length + " data = " + BCDHelper.hex2DebugHexString(keyvalue, keyvalue.length));
            LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + result);

            // ListenerLock is only ever set to true in this class, so only the first layout
            // callback is handled and later ones are ignored.
            if (!ListenerLock) {
                try {
                    ListenerLock = true;
                    SpButtonNum = keyvalue.length;
                    // In mode 0 the device's shuffled layout is kept in randomKeys while the
                    // listener is given a copy with the digits in order at indices 0 to 8 and 10;
                    // index 9 and any index past 10 keep the device's values. keyvalue needs at
                    // least 11 bytes, otherwise the index throws into the empty catch and nothing
                    // is shown.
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

        @Override
        public void onHwSelfCheckRet(PosSecurityManager manager, int ret, int info) {
            LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + ret);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extra) {
            LogUtil.si(this.getClass(), "onHwSensorTriggered:" + sensor);
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager manager, int ret) {
            LogUtil.si(this.getClass(), "onPedKeyManageRet:" + ret);
        }
    }

    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(this.getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(this.getClass(), "Enter the sensorBroadcastReceiver");
            // State 1 is the only value acted on; a missing extra reads as -1 and is ignored.
            int State = intent.getIntExtra("state", -1);
            if (State == 1) {
                try {
                    // The write-key result is set only when a key is present, but the persisted
                    // key files are deleted in every state-1 case.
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
