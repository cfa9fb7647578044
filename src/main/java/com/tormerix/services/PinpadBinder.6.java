package com.tormerix.services;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService {

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();
    private boolean ListenerLock = false;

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

        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(), "Set the card number as "+ mPosApp.mCurrTran.getCardNumber());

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

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {
        //入参检测
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<String> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (listOwner != null) {
            if (!listOwner.contains(ownerPackName))
                listOwner.add(ownerPackName);
        } else {
            listOwner = new ArrayList<String>();
            listOwner.add(ownerPackName);
        }
        boolean flag = KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, listOwner);
        return flag;
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {
        //入参检测
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<String> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (listOwner != null) {
            LogUtil.si(getClass(), "删除之前的owner " + listOwner.toString());
            LogUtil.si(getClass(), "Delete the previous owner " + listOwner.toString());
            listOwner.remove(ownerPackName);
            LogUtil.si(getClass(), "删除之后的owner " + listOwner.toString());
            LogUtil.si(getClass(), "The owner after the deletion " + listOwner.toString());
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) throws Exception {
        //入参检测
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        boolean flagPermission = true;
        List<String> listOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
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
        if (tempIPEKR.len < 8 || tempData.len < 8) {
            return null;
        }
        System.arraycopy(tempData.buffer, 0, outData, 0, 8);
        System.arraycopy(tempIPEKR.buffer, 0, outData, 8, 8);
        return outData;
    }

    private boolean isDukptKey = false;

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
    
}
