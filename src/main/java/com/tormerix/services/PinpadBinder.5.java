package com.tormerix.services;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * 密码器实现类
 */
public class PinpadBinder extends BaseService {

    /**
     * 密码输入监听
     */
    private OnPinInputListener pinpad_listener = null;

    private SpFunctions spdev = new SpFunctions();

    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;


    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();   //pos安全密钥管理

    private GlobalTransData mPosApp = GlobalTransData.getInstance();    //基础交易数据

    private PinEventListener pinEventListener = new PinEventListener();

    private boolean beep = true;

    private boolean ListenerLock = false;

    private boolean isDukptKey = false;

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

        LogUtil.si(getClass(), "TrackValue = " + new String(data));

        SpFunctions spdev = new SpFunctions();

        String srcData = data.replace('=', 'D');//等号替换为D
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D " + srcData);
        int len = srcData.length();
        if (len > 50) {
            String lenBCD = AppUtil.fillZeroLeft(len + "" ,4);
            srcData = lenBCD + srcData;
        } else {
            srcData = len + srcData;
        }

        LogUtil.si(getClass(), "len:" + len);

        LogUtil.si(getClass(), "加长度以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "Add length to the data srcData " + srcData);
        int iMod = srcData.length() % 16;
        if (iMod != 0) {//补0至16的整数倍
            srcData = srcData + "0000000000000000".substring(0, (16 - iMod));
        }

        LogUtil.si(getClass(), "补0以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "Data srcData after 0 " + srcData);

        byte[] mdata = srcData.getBytes();

        byte[] hexData = new byte[srcData.length() / 2 + srcData.length() % 2];
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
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

        LogUtil.si(getClass(), "TrackValue = " + new String(data));

        SpFunctions spdev = new SpFunctions();

        String srcData = data.replace('=', 'D');//等号替换为D
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D" + srcData);
        int len = srcData.length();
        if (len % 2 != 0) {
            srcData = srcData + "0";
            len++;
        }

        LogUtil.si(getClass(), "len:" + len);

        LogUtil.si(getClass(), "补0以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "Data srcData after 0" + srcData);

        //把数据转成bcd
        byte[] srcBcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData[" + srcBcdData.length + "] :" + BCDHelper.hex2DebugHexString(srcBcdData, srcBcdData.length));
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
        LogUtil.si(getClass(), "enctrack " + BCDHelper.bcdToString(dataCache, 0, dataCache.length));
        spdev.PedDes(63, len, dataCache, encodeData, 1);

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
        inputOnlinePinByArea(area, mkid, 60 * 1000, panBlock, lenLimit);
    }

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
        for (int i = 0; i < pinLenLimit.length; i++) {
            len = pinLenLimit[i];
            pinLen += len;
            if (i < pinLenLimit.length - 1) {
                pinLen += ',';
            }
        }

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
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);

            LogUtil.si(getClass(), "设置长度为 " + pinLen);
            LogUtil.si(getClass(), "Set length to " + pinLen);
            LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
            LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());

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
            System.arraycopy(panBlock.getBytes(), 0, panBuffer, 0, 16);
            System.arraycopy(new byte[8], 0, panBuffer, 16, 8);

            LogUtil.si(getClass(), "pinkeyindex = " + pinkeyindex);
            int iRet;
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
        inputOnlinePinSM4ByArea(area, mkid, 60 * 1000, panBlock, lenLimit);
    }

}
