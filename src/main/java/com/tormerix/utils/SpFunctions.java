package com.tormerix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * Instances carry nothing but the three manager references, so any two instances make the same SDK
 * calls for the same arguments. Where an output array is filled, the copy length is the length of
 * the SDK's returned buffer, so a caller array shorter than that buffer makes System.arraycopy
 * throw ArrayIndexOutOfBoundsException.
 */
public class SpFunctions {

    /**
     * Cipher mode codes. PED_TDES, PED_ECB_ENC and PED_DES all equal 0, so a literal 0 means
     * something different depending on which parameter receives it.
     */
    public static final int PED_TDES = 0x0;
    public static final int PED_ECB_ENC = 0x0;
    public static final int PED_ECB_DEC = 0x1;
    public static final int PED_CBC_ENC = 0x2;
    public static final int PED_CBC_DEC = 0x3;

    /**
     * Key-type codes for the source and destination type slots of PedKeyInfo. Several writers
     * below pass the raw numbers 3, 4, 5, 6 and 9. These equal PED_TPK, PED_TAK, PED_TDK, PED_TEK
     * and PED_TTK, and 5 has no named constant here at all.
     */
    public static final int PED_TLK = 0x1; // Terminal Loading Key
    public static final int PED_TMK = 0x2; // Terminal Master Key
    public static final int PED_TPK = 0x3; // Terminal Pin Key
    public static final int PED_TAK = 0x4; // Terminal MAC (Message Authentication code) Key
    public static final int PED_TDK = 0x5; // Terminal Data Key
    public static final int PED_TEK = 0x6; // Terminal Encryption Key
    public static final int PED_TTK = 0x9; // Terminal EMV Transmission Key

    /**
     * Algorithm codes for the fifth PedKeyInfo slot. The non-SM4 writers pass 0, which equals
     * PED_DES. The *SM4 variants pass PED_SM4 (0x20).
     */
    public static final int PED_DES = 0x0;//des 算法
    public static final int PED_AES = 0x10;//aes 算法
    public static final int PED_SM4 = 0x20;//sm4 算法

    /**
     * Fixed data-key indexes 9 to 12 used by PedWriteProtectKeyWithoutKcv and by the four-argument
     * PedWriteTPK, PedWriteTAK and PedWriteTRK for their type-5 copies.
     */
    public static final int PROTECTKEYINDEX = 0x9;
    public static final int PIN_KEY_INDEX = 0xa;
    public static final int MAC_KEY_INDEX = 0xb;
    public static final int TRACK_KEY_INDEX = 0xc;
    /**
     * Has the same value as TRACK_KEY_INDEX (12). A key from PedWriteTmpKeyWithoutKcv and the
     * type-5 copy made by the four-argument PedWriteTRK therefore both target data-key index 12,
     * and the later write takes that index.
     */
    public static final int TMPKEYINDEX = 0xc;

    /**
     * Assigned only in the constructor and never reassigned. Every SDK call in the class goes
     * through one of these three references.
     */
    private PosSecurityManager mPosSecurityManager;
    private PosCardManager mPosCardManager;
    private PosAccessoryManager mPosAccessoryManager;

    public SpFunctions() {
        super();
        // Each manager is fetched once, at construction, so an instance can be used by any method
        // right away without a separate open or init step for the managers themselves.
        mPosSecurityManager = PosSecurityManager.getDefault();
        mPosCardManager = PosCardManager.getDefault();
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }

    /**
     * Sets the slot number of the ICC to be manipulated
     *
     * @param slot The slot number of the ICC (which must be an integer number
     *             that uniquely identifies each ICC slot, starting in 0 for probing, in
     *             case of multiple ICC slots)
     * @return
     */
    public int IccSelectSlot(int slot) {
        // The slot bundle tells open which ICC slot to use.
        Bundle bundle = new Bundle();
        // Bundle keys are plain strings, so this key text has to match what the card manager
        // reads. A misspelt key is not rejected by Bundle; the slot value is simply not seen under
        // the expected name.
        bundle.putInt("icccard-slot", slot);
        // Card type 1 is the ICC code used throughout this class; IccGetAtr also queries
        // getCardInfo with type 1.
        return mPosCardManager.open(1, bundle);
    }

    public int IccReset() {
        return mPosCardManager.resetCard();
    }

    public int PosCardDetect() {
        // Uses a timeout value of 30000. IccDetect, MagCardCheck and PiccDetect make the same
        // detectCard call with 0.
        return mPosCardManager.detectCard(null, 30000);
    }

    public int IccDetect() {
        Bundle bundle = new Bundle();
        // Makes exactly the same detectCard call as MagCardCheck (null bundle, timeout 0), so the
        // two return the same result for the same reader state.
        return mPosCardManager.detectCard(null, 0);
    }

	/*Icc Card*/

    /**
     * 获取IC 卡的复位应答
     *
     * @param atr 复位得到的Answer To Reset 应答数据.
     * @return
     */
    public int IccGetAtr(byte[] atr) {

        // atr is given to PosCardInfo as its last argument. On success, the returned mAttribute
        // array is copied over the start of atr. Success here means ret > 0, unlike the ret == 0
        // test used by the security methods below.
        PosCardInfo cardinfo = new PosCardInfo(1, 0, 0, null, atr);
        int ret = mPosCardManager.getCardInfo(1, cardinfo);
        if (ret > 0) {
            // Copies mAttribute.length bytes from offset 0. If atr is shorter than the returned
            // attribute, arraycopy throws instead of truncating.
            System.arraycopy(cardinfo.mAttribute, 0, atr, 0, cardinfo.mAttribute.length);
        }
        return ret;
    }

    public int IccApduTransmit(byte[] cmdIn, int cmdLen, byte[] resOut, byte[] resLen) {
        // resOut is passed to transmitApduToCard as its third argument and resLen as its fourth.
        // Each wrapper is sized by its own array, and on ret == 0 each wrapper's buffer is copied
        // back into the array it was built from.
        PosByteArray mResponseApduLengthReceived = new PosByteArray(resOut, resOut.length);
        PosByteArray mResponseApdu = new PosByteArray(resLen, resLen.length);
        int ret = mPosCardManager.transmitApduToCard(cmdIn, cmdLen, mResponseApduLengthReceived, mResponseApdu);
        if (ret == 0) {
            // The two copies run one after the other, so if the second throws, resOut has already
            // been overwritten while resLen has not.
            System.arraycopy(mResponseApduLengthReceived.buffer, 0, resOut, 0, mResponseApduLengthReceived.buffer.length);
            System.arraycopy(mResponseApdu.buffer, 0, resLen, 0, mResponseApdu.buffer.length);
        }
        return ret;
    }

    /*
     * 退卡
     */
    public int IccEject() {
        Bundle bundle = new Bundle();
        // removeCard receives the contactless-mode key with value 0x52, the same value the
        // PiccDetect javadoc lists for a Type A poll.
        bundle.putInt("picccard-mode", 0x52);
        return mPosCardManager.removeCard(bundle);
    }


	/*Picc Card*/

    /**
     * 打开RF卡
     *
     * @return
     */
    public int PiccOpen() {
        // Contactless card type 2, opened with no options. PiccDetect supplies the polling mode on
        // each detect call instead.
        return mPosCardManager.open(2, null);
    }

    /**
     * 打开寻卡并寻卡
     *
     * @param mode 寻卡模式类型。
     *             0x52 - 寻Type A 感应区的所有天线，只有一张卡;
     *             0x26 - 寻Type A Idle 的天线;
     *             0x53 - 寻Type B
     * @return number -1: 识别失败
     * 0: 识别成功
     */
    public int PiccDetect(int mode) {
        Bundle bundle = new Bundle();
        // The mode goes under the picccard-mode key, with timeout 0, matching the other
        // zero-timeout detects in this class.
        bundle.putInt("picccard-mode", mode);
        return mPosCardManager.detectCard(bundle, 0);
    }

    /*
     * 关闭RF卡
     */
    public int PiccClose() {
        // close takes no card type, so PiccClose and MagCardCancel make the identical call.
        return mPosCardManager.close();
    }

	/*Mag Card*/

    /*
     * 初始化刷卡接口
     */
    public int MagCardInit() {
        Bundle bundle = new Bundle();
        // Sets the fetch-data-type option to 1 before opening card type 4.
        // MagCardGetSingleStripInfo later also passes 1 as the second PosCardInfo argument for
        // type 4.
        bundle.putInt("magcard-fetch-data-type", 1);
        return mPosCardManager.open(4, bundle);
    }

    public int MagCardCheck() {
        return mPosCardManager.detectCard(null, 0);
    }

    /**
     * @param track 需要获取的磁道号（1 或 2 或 3）
     * @param buff  获取到的磁道信息。
     * @return
     */
    public int MagCardGetSingleStripInfo(int track, byte[] buff) {
        // The track number and buff go into PosCardInfo. On ret > 0, buff is overwritten from the
        // returned mSerialNum field, which is how the track bytes reach the caller.
        PosCardInfo cardinfo = new PosCardInfo(4, 1, track, buff, null);
        int ret = mPosCardManager.getCardInfo(4, cardinfo);
        if (ret > 0) {
            // Copies mSerialNum.length bytes, so buff must be at least that long or arraycopy
            // throws ArrayIndexOutOfBoundsException.
            System.arraycopy(cardinfo.mSerialNum, 0, buff, 0, cardinfo.mSerialNum.length);
        }
        return ret;
    }

    public int MagCardGetAllStripInfo(byte[] magData) {
        return -1;
    }

    public int MagCardCancel() {
        return mPosCardManager.close();
    }

    /**
     * 使用明文数据加密（3DES）
     *
     * @param nKeyIndex 密钥索引
     * @param nMode     ENCRY，加密算法模式 , 其值为 0或 2
     * @param pInDate   被加密的数据
     * @param pOutDate  加密后的数据缓冲区
     * @param length    送加密数据长度，必须为 16 的倍数
     * @return 0 - 成功, 非 0 - 失败
     */
    public int PedDes(int nKeyIndex, int nMode, byte[] pInDate, byte[] pOutDate, int length) {
        // pOutDate is wrapped at its full length, and the same wrapper is reused by every retry. A
        // retry therefore writes into the buffer left by the previous attempt.
        PosByteArray mOutData = new PosByteArray(pOutDate, pOutDate.length);
        int ret = mPosSecurityManager.PedCalDes(nKeyIndex, length, pInDate, mOutData);
        int i = 0;
        // Makes at most four PedCalDes calls: one initial call, then up to three retries, each
        // after a 100 ms pause, while the result stays negative. With results -1, -1, 0 the method
        // sleeps twice and returns 0. With four negatives it sleeps four times, the last time just
        // before the break, and returns the fourth negative value.
        while (ret < 0) {
            try {
                // sleep is static, so going through currentThread() changes nothing. An
                // interruption is only printed, and the retry still goes ahead.
                Thread.currentThread().sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (i < 3) {
                ret = mPosSecurityManager.PedCalDes(nKeyIndex, length, pInDate, mOutData);
                i++;
            } else {
                break;
            }
        }
        // A positive result also ends the loop, but only ret == 0 copies the output. For a
        // positive result, pOutDate keeps whatever it held before.
        if (ret == 0) {
            System.arraycopy(mOutData.buffer, 0, pOutDate, 0, mOutData.buffer.length);
        }
        return ret;
    }

    public int PedDukptDes(int DesType, int nMode, int nKeyLoadIndex, byte[] szKeySenIn, int nLengthIn, byte[] pInData,
                           byte[] szKeySenOut, byte[] pOutData, int nLengthOut) {
        PosByteArray mOutData = new PosByteArray(pOutData, pOutData.length);
        // Both output arrays are wrapped at their full lengths. On ret == 0, the data buffer goes
        // back into pOutData and the KSN buffer into szKeySenOut, in that order.
        PosByteArray mOutSerialNo = new PosByteArray(szKeySenOut, szKeySenOut.length);
        int ret = mPosSecurityManager.PedDukptDes(DesType, nMode, szKeySenIn, nLengthOut, pInData, mOutData, mOutSerialNo);
        if (ret == 0) {
            System.arraycopy(mOutData.buffer, 0, pOutData, 0, mOutData.buffer.length);
            System.arraycopy(mOutSerialNo.buffer, 0, szKeySenOut, 0, mOutSerialNo.buffer.length);
        }
        return ret;
    }

    /**
     * 增加密钥系列号
     *
     * @return
     */
    public int PedDukptIncreaseKsn(int DesType) {
        return mPosSecurityManager.PedDukptIncreaseKsn(DesType);
    }

    /**
     * 清除所有密钥。
     *
     * @return 0：已清除成功
     */
    public int PedErase() {
        return mPosSecurityManager.PedErase();
    }

    public int PedGetDukptKSN(int KeyIndex, byte[] SerialNum) {
        // SerialNum is both the size hint for the wrapper and the copy target. It must be at least
        // as long as the KSN buffer the SDK returns.
        PosByteArray mKsn = new PosByteArray(SerialNum, SerialNum.length);
        int ret = mPosSecurityManager.PedGetDukptKsn(KeyIndex, mKsn);
        if (ret == 0) {
            System.arraycopy(mKsn.buffer, 0, SerialNum, 0, mKsn.buffer.length);
        }
        return ret;
    }

    /**
     * 查询密钥信息，用于检错
     *
     * @param keyType    密钥类型见 :
     *                   {@link #PED_TLK }
     *                   {@link #PED_TMK }
     *                   {@link #PED_TPK }
     *                   {@link #PED_TAK }
     * @param index      密钥索引
     * @param retDataLen 需查询的密钥长度，传入 16 或 24
     * @param checkValue 在未计算 kcv 时传入的数据
     * @return
     */
    public String PedGetKcv(int keyType, int index, int retDataLen, byte[] checkValue) {
        PedKcvInfo kcvinfo = new PedKcvInfo(retDataLen, checkValue);
        // Unlike the array-filling methods, the KCV is read into a new empty PosByteArray and
        // converted by BCDHelper.bcdToString over its first len bytes. Any nonzero ret returns
        // null, so callers must check for null before using the string.
        PosByteArray mckValue = new PosByteArray();
        int ret = mPosSecurityManager.PedGetKcv(keyType, index, kcvinfo, mckValue);
        if (ret == 0) {
            return BCDHelper.bcdToString(mckValue.buffer, 0, mckValue.len);
        }
        return null;
    }

    /**
     * 计算MAC（modified ANSI X9.9）。
     *
     * @param desFlag  DES 算法标志，值请参考以下定义: 0 - 使用单一密钥 DES 算法  1- 使用 TDES 算法
     * @param KeyIndex 计算 MAC 使用的密钥索引 保留固定传 0
     * @param pInData  需要计算 MAC 的数据，数据长度必须是 8 的整数倍
     * @param pOutData 输出的 MAC 值，MAC 值长度为 8 字节。
     * @param change   传给安全模块的模式参数
     * @return 返回为非负数即为成功。
     */
    public int PedGetMac(int desFlag, int KeyIndex, byte[] pInData, byte[] pOutData, int change) {
        PosByteArray mOutDate = new PosByteArray(pOutData, pOutData.length);
        // KeyIndex is not forwarded: callers give the key index as desFlag. change is passed as
        // the mode.
        int ret = mPosSecurityManager.PedGetMac(change, desFlag, pInData, mOutDate);
        // pOutData is filled only when ret is exactly 0. A positive return leaves it unchanged.
        if (ret == 0) {
            System.arraycopy(mOutDate.buffer, 0, pOutData, 0, mOutDate.buffer.length);
        }
        return ret;
    }

    /**
     * 计算MAC（modified ANSI X9.9），并将KSN 发送给需要接收使用KSN 计算 MAC 的外设。
     *
     * @param desFlag   DES 算法标志，值请参考以下定义: 0 - 使用单一密钥 DES 算法  1- 使用 TDES 算法
     * @param KeyIndex  计算 MAC 使用的密钥组索引 保留固定传 0
     * @param pInData   需要计算 MAC 的数据，数据长度必须是 8 的整数倍
     * @param pOutData  输出的 MAC 值，MAC 值长度为 8 字节。
     * @param KsnOut    输出的 KSN。
     * @param inx_Or_DT 传给安全模块的模式参数
     * @return
     */
    public int PedGetDukptMac(int desFlag, int KeyIndex, byte[] pInData, byte[] pOutData, byte[] KsnOut, int inx_Or_DT) {
        PosByteArray mOutDate = new PosByteArray(pOutData, pOutData.length);
        PosByteArray mKsnOut = new PosByteArray(KsnOut, KsnOut.length);
        // desFlag and inx_Or_DT go to PedGetMacDukpt in that order. On ret == 0, the MAC buffer is
        // copied back first and then the KSN buffer.
        int ret = mPosSecurityManager.PedGetMacDukpt(desFlag, inx_Or_DT, pInData, mOutDate, mKsnOut);
        if (ret == 0) {
            System.arraycopy(mOutDate.buffer, 0, pOutData, 0, mOutDate.buffer.length);
            System.arraycopy(mKsnOut.buffer, 0, KsnOut, 0, mKsnOut.buffer.length);
        }
        return ret;
    }

    /**
     * 生成真随机数
     *
     * @param length 真随机数的数据长度，towards 2 的倍数长度。
     * @param value  输出参数，用于接收生成的真随机数。
     * @return 0 - 成功 非 0 - 失败
     */
    public int PedGetRandom(int length, byte[] value) {
        PosByteArray mOutDate = new PosByteArray(value, value.length);
        // length sets how many random bytes are requested. value only sizes the wrapper and
        // receives the copy, so it must be at least as long as the buffer the SDK returns.
        int ret = mPosSecurityManager.PedGetRandom(length, mOutDate);
        if (ret == 0) {
            System.arraycopy(mOutDate.buffer, 0, value, 0, mOutDate.buffer.length);
        }
        return ret;
    }

    public int PedPinBlock(Activity activity, int keyIndex, String panString, String str, byte[] szPinBlock, byte pinblockFormat, long timeout, byte[] tmpbuf) {
        return -1;
    }

    public int PedPinDukptInit(Activity activity, int dukptIndex, String keyName, String msg, byte[] pinBlock, byte[] oldDUKPT, byte[] ksn, byte pinBlockFormat, long timeout) {
        return -1;
    }

    public int PedVerifyCipherPin(Activity activity, int index, String pan, int type, byte[] ranBuf, int ranBufFlag, byte[] expBuf, int timeout, byte[] rsaBuf, int pinBlockFormat, long pinWaitTime, int reserve, byte[] repInData) {
        // ranBuf, expBuf and rsaBuf are packed into one PedRsaPinKey. The cast narrows pinWaitTime
        // from long to int, so 3000000000L arrives as -1294967296.
        PedRsaPinKey rsaPinKey = new PedRsaPinKey(ranBuf, expBuf, rsaBuf);
        return mPosSecurityManager.PedVerifyCipherPin(index, pinBlockFormat, (int) pinWaitTime, pan, rsaPinKey);
    }

    public int PedVerifyPlainPin(Activity activity, int flag, String cardinfo, int countryCode, int offset, int pinWaitTime, byte[] pCardDate) {
        // countryCode is passed before offset, the reverse of their order in this method's own
        // parameter list. Keep this in mind when reading argument positions at call sites.
        return mPosSecurityManager.PedVerifyPlainPin(flag, countryCode, offset, cardinfo);
    }

    /**
     * 写入密钥
     * <p/>
     *
     * @param ucSrcKeyType  : 解密传入密钥的密钥类型 无需解密时会无效, 传入 PED_&*
     * @param ucSrcKeyIdx   : 解密传入密钥的密钥索引和 srcKeyType 对应, 无需解密时会无效
     * @param ucDstKeyType  : ： 保存的密钥类型,传入  PED_&*
     * @param ucDstKeyIdx   : 保存的密钥索引和 dstKeyType 对应
     * @param algthflag     ：算法标识： 密钥算法，传入 PED_&*
     * @param uiDstKeyLen   ：写入的密钥长度
     * @param pucKeyBuf     ：写入的密钥数据，需要密钥密文格式
     * @param ulCheckType   : 校验方式，0：无 KCV（此时使用 5 字节的空校验数据），1：有 KCV
     * @param aucCheckBufIn ：kcv 校验数据，ulCheckType==0 时可传空
     * @return 0 - 成功, 非 0 - 失败
     */
    public int PedWriteKey(int ucSrcKeyType, int ucSrcKeyIdx, int ucDstKeyType, int ucDstKeyIdx, int algthflag, int uiDstKeyLen, byte[] pucKeyBuf, int ulCheckType, byte[] aucCheckBufIn) {
        LogUtil.si(this.getClass(), "PedWriteKey:");
        // key material is never written to the log, only its length
        LogUtil.si(this.getClass(), "srcKeyType:" + ucSrcKeyType + " srcKeyIdx:" + ucSrcKeyIdx + " dstKeyType:"
                + ucDstKeyType + " dstKeyIdx:" + ucDstKeyIdx + " algthflag:" + algthflag + " dstKeyLen:" + uiDstKeyLen
                + " bufInLen:" + pucKeyBuf.length);
        LogUtil.si(this.getClass(), "mode:" + ulCheckType);


        // Only the check data is dumped in hex, and only when it is non-null. The key buffer is
        // described by its length alone.
        if (aucCheckBufIn != null) {
            LogUtil.si(this.getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
        }


        byte[] lCheckBuf;
        // Check type 0 ignores aucCheckBufIn and passes a new 5-byte array instead, so the caller
        // may pass null. Any other check type forwards aucCheckBufIn exactly as given, including
        // null.
        if (ulCheckType == 0) {
            lCheckBuf = new byte[5];
        } else {
            lCheckBuf = aucCheckBufIn;
        }
        // The seven arguments map to PedKeyInfo in order: source type, source index, destination
        // type, destination index, algorithm, length, key bytes. The other writers below fill the
        // same seven slots, mostly with fixed numbers.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(ucSrcKeyType, ucSrcKeyIdx, ucDstKeyType, ucDstKeyIdx, algthflag, uiDstKeyLen, pucKeyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(ulCheckType, lCheckBuf);
        return mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入密钥
     *
     * @param pedKeyType
     * @param keyIndex
     * @param srcKeyType
     * @param srcKey
     * @param kcvType
     * @param kcvBuf
     * @return
     */
    public int PedWriteKey(int pedKeyType, int keyIndex, int srcKeyType, byte[] srcKey, int kcvType, byte[] kcvBuf) {
        // The source type is fixed at 2 (PED_TMK), srcKeyType fills the source-index slot, and the
        // algorithm is 0. The length comes from srcKey.length, so every byte of srcKey counts as
        // key material.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, srcKeyType, pedKeyType, keyIndex, 0, srcKey.length, srcKey);
        byte[] lCheckBuf = new byte[5];
        PedKcvInfo pedKcvInfo = null;
        // A null kcvBuf is replaced by five zero bytes, but kcvType is still forwarded unchanged
        // in both branches.
        if (kcvBuf != null) {
            pedKcvInfo = new PedKcvInfo(kcvType, kcvBuf);
        } else {
            pedKcvInfo = new PedKcvInfo(kcvType, lCheckBuf);
        }
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TMK
     *
     * @param terminalMasterKeyIndex
     * @param keyLen                 密钥长度
     * @param keyBuf                 密钥数据 传入密钥的密钥类型为 PED_TLK ，密钥密文格式为 TR-31；
     *                               传入密钥的密钥类型为 PED_LEGACY ，密钥密文格式为 密钥明文+KCV 密钥的密钥类型为
     *                               PED_DUKPT ，密钥密文格式为 密钥明文+KeySN 密钥的密钥类型为
     *                               PED_INITIAL_DUKPT ，密钥密文格式为 密钥密文+9 位密文 长度间传入值 88
     * @return 0 - 成功, 非 0 - 失败
     */
    public int PedWriteTMK(byte[] keyBuf, int terminalMasterKeyIndex, int keyLen) {
        byte[] kbuf = new byte[5];
        // Source type and index are both 0, the same slot values PedWriteTAKNotDecrpt uses for its
        // plain key. The check mode is 0, with a new 5-byte buffer, so no KCV is compared.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TMK, terminalMasterKeyIndex, 0, keyLen, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, kbuf);
        LogUtil.si(this.getClass(), "PedWriteTMK PedKeyInfo = " + pedKeyInfo.toString());
        LogUtil.si(this.getClass(), "PedWriteTMK PedKcvInfo = " + pedKcvInfo.toString());
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTMKSM4(byte[] keyBuf, int terminalMasterKeyIndex, int keyLen) {
        byte[] kbuf = new byte[5];
        // Identical to the three-argument PedWriteTMK except that the algorithm slot is PED_SM4
        // and nothing is logged.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, PED_TMK, terminalMasterKeyIndex, PED_SM4, keyLen, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, kbuf);
        return mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //TLK解密
    public int PedWriteTMKByTlk(byte[] keyBuf, int terminalMasterKeyIndex, int keyLen, byte[] byKCV) {
        int lcheckValue;
        // A null byKCV selects check mode 0 and a new 5-byte buffer. Any supplied byKCV selects
        // mode 1 with the caller's bytes. Reassigning the parameter does not affect the caller's
        // own reference.
        if (byKCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Uncalibrated KCV");
            lcheckValue = 0;
            byKCV = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Check KCV");
            lcheckValue = 1;
        }
        // The incoming key is taken as encrypted under the TLK (type 1) at fixed index 1, and is
        // stored as a TMK at the caller's index with algorithm 0.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(PED_TLK, 1, PED_TMK, terminalMasterKeyIndex, 0, keyLen, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(lcheckValue, byKCV);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }


    //TMK解密
    public int PedWriteTMK(byte[] keyBuf, int terminalMasterKeyIndex, int keyLen, byte[] byKCV) {
        int lcheckValue;
        if (byKCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Uncalibrated KCV");
            lcheckValue = 0;
            byKCV = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Check KCV");
            lcheckValue = 1;
        }
        // Source type 2 (PED_TMK) at fixed source index 64. The new TMK at terminalMasterKeyIndex
        // is therefore decrypted by whatever TMK is stored at index 64, which must already be
        // loaded.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, 64, PED_TMK, terminalMasterKeyIndex, 0, keyLen, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(lcheckValue, byKCV);
        LogUtil.si(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
        LogUtil.si(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        LogUtil.si(this.getClass(), "[PedWriteTMK] = " + ret);
        return ret;
    }

    //TLK解密 sm4

    public int PedWriteTMKSM4(byte[] keyBuf, int terminalMasterKeyIndex, int keyLen, byte[] byKCV) {
        if (byKCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Uncalibrated KCV");
            byKCV = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTMK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTMK " + "Check KCV");
        }
        // Source is TLK type 1 at index 1 with PED_SM4. Unlike PedWriteTMKByTlk, the check mode
        // here is 0 in both branches, so a supplied byKCV is forwarded only as the check buffer.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(1, 1, PED_TMK, terminalMasterKeyIndex, PED_SM4, keyLen, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, byKCV);
        return mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入TPK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTPK(int src_key_type, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "Uncalibrated KCV");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "Check KCV");
            mode = 1;
            lCheckBuf = KCV;
        }
        // The PIN key goes to type 3 (PED_TPK) at fixed index 1. src_key_type fills the
        // source-index slot, under source type 2 (PED_TMK).
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 3, 1, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // Writes the same bytes first as a type-5 data key at PIN_KEY_INDEX (10), decrypted by TMK
        // index 1 whatever src_key_type is. Its return value is dropped, so the method's result
        // reflects only the TPK write below.
        PedWriteTDKByIndex(PIN_KEY_INDEX, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TPK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyIndex
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTPK(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "Check KCV");
            mode = 1;
            lCheckBuf = KCV;
        }
        // Same layout as the four-argument form, but the TPK lands at the caller's keyIndex.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 3, keyIndex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        LogUtil.si(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
        LogUtil.si(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
        // The type-5 copy goes to keyIndex + 1 under the same source index. For example, keyIndex
        // 3 puts the TPK at 3 and its data-key copy at 4. Callers picking data-key indexes must
        // leave the next one free, or this copy will replace whatever data key is stored there.
        PedWriteTDKByIndex(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTPKSM4(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTPK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTPK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 3, keyIndex, PED_SM4, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // The SM4 form of the five-argument PedWriteTPK. Both the copy at keyIndex + 1 and the TPK
        // itself carry PED_SM4 in the algorithm slot.
        PedWriteTDKByIndexSM4(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TAK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTAK(int src_key_type, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        // The MAC key goes to type 4 (PED_TAK) at fixed index 2, decrypted by TMK at the
        // src_key_type index.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 4, 2, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // Writes the copy first at MAC_KEY_INDEX (11), always decrypted by TMK index 1, and
        // ignores its result.
        PedWriteTDKByIndex(MAC_KEY_INDEX, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TAK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyIndex
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTAK(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 4, keyIndex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        LogUtil.si(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
        LogUtil.si(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
        // As in the five-argument PedWriteTPK, the type-5 copy sits at keyIndex + 1. For example,
        // keyIndex 6 stores the TAK at 6 and the copy at 7.
        PedWriteTDKByIndex(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }


    public int PedWriteTAKSM4(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTAK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTAK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 4, keyIndex, PED_SM4, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // The SM4 counterpart of the five-argument PedWriteTAK. The copy at keyIndex + 1 is also
        // written with PED_SM4.
        PedWriteTDKByIndexSM4(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TAK（明文）
     *
     * @param keyBuf
     * @param lenth
     * @return
     */
    public int PedWriteTAKNotDecrpt(byte[] keyBuf, int lenth) {
        // Source 0/0 with check mode 0, targeting the TAK slot at index 2, the same slot the
        // four-argument PedWriteTAK and PedWriteTAK_NotCheck write.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 4, 2, 0, lenth, keyBuf);
        // Passes a null check buffer where the other no-KCV writers pass a new 5-byte array.
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, null);
        return mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 未校验写入TAK
     *
     * @param src_key_type
     * @param keyBuf
     * @param lenth
     * @return
     */
    public int PedWriteTAK_NotCheck(int src_key_type, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Same destination as the four-argument PedWriteTAK (type 4, index 2), but without a KCV
        // and without the type-5 copy.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 4, 2, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTDK(int keyIndex, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Type 5 at the caller's index from source 0/0, the same slot values the protect-key and
        // temporary-key writers use with their fixed indexes.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 5, keyIndex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteSM4(int keyIndex, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Writes a type-5 data key just like PedWriteTDK, with PED_SM4 in the algorithm slot.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 5, keyIndex, PED_SM4, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTDKByIndex(int kcyindex, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Called by the four-argument PedWriteTPK, PedWriteTAK and PedWriteTRK. The decrypting key
        // is fixed at TMK index 1.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, 1, 5, kcyindex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTDKByIndex(int src_key_type, int kcyindex, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Called by the five-argument PedWriteTPK, PedWriteTAK and PedWriteTRK, which pass their
        // own source index so that the copy and the main key share one decrypting TMK.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 5, kcyindex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTDKByIndexSM4(int src_key_type, int kcyindex, byte[] keyBuf, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Called by the *SM4 writers. It differs from the four-argument PedWriteTDKByIndex only by
        // PED_SM4 in the algorithm slot.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 5, kcyindex, PED_SM4, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 无校验写入保护密钥
     *
     * @param WorkingKey
     * @param keyLen
     * @return
     */
    public int PedWriteProtectKeyWithoutKcv(byte[] WorkingKey, int keyLen) {
        byte[] lCheckBuf = new byte[5];
        // The protect key is stored as a type-5 data key at PROTECTKEYINDEX (9), from source 0/0
        // with no KCV check.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 5, PROTECTKEYINDEX, 0, keyLen, WorkingKey);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 无校验写入临时密钥
     *
     * @param WorkingKey
     * @param keyLen
     * @return
     */
    public int PedWriteTmpKeyWithoutKcv(byte[] WorkingKey, int keyLen) {
        byte[] lCheckBuf = new byte[5];
        // Stored as type 5 at TMPKEYINDEX (12), the same index the four-argument PedWriteTRK uses
        // for its data-key copy.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 5, TMPKEYINDEX, 0, keyLen, WorkingKey);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TEK
     *
     * @param TMKey
     * @param lenth
     * @return
     */
    public int PedWriteTEK(byte[] TMKey, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Writes type 6 (PED_TEK) at fixed index 4 from source 0/0.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 6, 4, 0, lenth, TMKey);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TTK
     *
     * @param TMKey
     * @param lenth
     * @return
     */
    public int PedWriteTTK(byte[] TMKey, int lenth) {
        byte[] lCheckBuf = new byte[5];
        // Writes type 9 (PED_TTK) at fixed index 5 from source 0/0.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0, 0, 9, 5, 0, lenth, TMKey);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TRK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTRK(int src_key_type, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        // The track key is stored as type 6 (PED_TEK) at fixed index 6. It shares its key type
        // with PedWriteTEK but not its index, which is 4 there.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 6, 6, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // The type-5 copy goes to TRACK_KEY_INDEX (12), decrypted by TMK index 1, before the main
        // write. Its result is dropped.
        PedWriteTDKByIndex(TRACK_KEY_INDEX, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    /**
     * 写入TRK。
     * 注意：在国密产品上，PED_DUKPT 密钥类型和 PED_INITIAL_DUKPT 密钥类型写入密钥前需要提前
     * 写入TMK 解密密钥，其余的密钥类型不支持国密解密，请使用 srcKeyType 为 PED_TLK 的方式将密
     * 钥导入POS 内
     *
     * @param src_key_type
     * @param keyIndex
     * @param keyBuf
     * @param lenth
     * @param KCV
     * @return
     */
    public int PedWriteTRK(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 6, keyIndex, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        LogUtil.si(this.getClass(), "[pedKeyInfo] = " + pedKeyInfo.toString());
        LogUtil.si(this.getClass(), "[pedKcvInfo] = " + pedKcvInfo.toString());
        // The copy sits at keyIndex + 1 under the caller's source index, the same pairing the
        // five-argument PedWriteTPK and PedWriteTAK use.
        PedWriteTDKByIndex(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteTRKSM4(int src_key_type, int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf;
        int mode;
        if (KCV == null) {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "不校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "Uncalibrated kcv");
            mode = 0;
            lCheckBuf = new byte[5];
        } else {
            LogUtil.si(this.getClass(), "PedWriteTRK " + "校验" + " kcv");
            LogUtil.si(this.getClass(), "PedWriteTRK " + "check kcv");
            mode = 1;
            lCheckBuf = KCV;
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, src_key_type, 6, keyIndex, PED_SM4, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(mode, lCheckBuf);
        // The SM4 form of the five-argument PedWriteTRK. Both writes carry PED_SM4.
        PedWriteTDKByIndexSM4(src_key_type, keyIndex + 1, keyBuf, lenth);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }


    public int PedWriteTAK_NEW(int keyIndex, byte[] keyBuf, int lenth, byte[] KCV) {
        byte[] lCheckBuf = new byte[5];
        // Stores type 6 at fixed index 8, decrypted by TMK at the keyIndex argument, always with
        // check mode 0 and a new 5-byte buffer.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(2, keyIndex, 6, 8, 0, lenth, keyBuf);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, lCheckBuf);
        int ret = mPosSecurityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        return ret;
    }

    public int PedWriteKeyVar(int keyType, int keyIndex, int reserved1, int reserved2, byte[] keyBuf, int reserved3, int reserved4, byte[] reservedBuf) {
        // Only keyType, keyIndex and keyBuf reach PedWriteKeyVar. The reserved parameters stay
        // local to this method.
        int ret = mPosSecurityManager.PedWriteKeyVar(keyType, keyIndex, keyBuf);
        return ret;

    }

    public int PedWriteTIK(int groupIndex, int srcKeyIndex, int keyLen, byte[] keyBuf, byte[] keyKSNBuf, int kcvmode, int reserved, byte[] kcvbBuf) {
        // kcvmode and kcvbBuf are forwarded as given, with none of the null-to-5-byte substitution
        // the other writers perform.
        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcvmode, kcvbBuf);
        int ret = mPosSecurityManager.PedWriteTIK(groupIndex, srcKeyIndex, keyLen, keyBuf, keyKSNBuf, pedKcvInfo);
        return ret;
    }

    /**
     * 设置连续输入密码的超时时间
     * <p/>
     * 连续输入密码的时间间隔，超出该时间间隔系统会取消 PIN 的输入，单位:秒
     *
     * @param timeout 时间间隔  支持6秒至60秒
     * @return
     */
    public int PedSetIntervaltime(int timeout) {
        // The one timeout value fills both interval arguments. For example, 30 sets both to 30.
        return mPosSecurityManager.PedSetIntervalTime(timeout, timeout);

    }

    /**
     * 获取安全库版本号。
     *
     * @param version 输出参数，接收 BCD 格式的版本号
     * @return 固定返回 -1
     */
    @SuppressLint("NewApi")
    public int GetVer(byte[] version) {
        // isEmpty is called directly on the returned string, so a null version throws
        // NullPointerException. A non-empty one is converted with BCDHelper.StrToBCD and copied to
        // the start of version, which must be at least as long as the converted bytes.
        String sdkVersion = mPosAccessoryManager.getSdkVersion();
        if (!sdkVersion.isEmpty()) {
            byte[] tempVer = BCDHelper.StrToBCD(sdkVersion);
            System.arraycopy(tempVer, 0, version, 0, tempVer.length);
        }
        return -1;
    }

    /**
     * 获取安全库版本号。
     *
     * @return String 版本号 平台
     */
    public String GetVer() {
        return mPosAccessoryManager.getSdkVersion();
    }

    /**
     * 完成安全库中涉及系统自检的内容（用于用户主动触发的自检）。
     *
     * @param eCheck 自检所需要的模式，目前支持的模式:<br>
     *               位0 - 内存测试)
     * @return 参考附录B-3 安全芯片校验（模式0）相应错误码
     */
    public int SysSelfCheck(int eCheck) {
        return mPosSecurityManager.SysHwSelfCheck(eCheck);
    }

    /**
     * 查询安全状态，当前未实现，不会写入 actSecurity。
     *
     * @param actSecurity 安全状态输出缓冲区
     * @return 固定返回 -1
     */
    public int SysActSecurity(byte[] actSecurity) {
        PosByteArray pArg = new PosByteArray(actSecurity, actSecurity.length);
        return -1;
    }

    /**
     * 查询传感器状态，当前未实现，不会写入 pOutData。
     *
     * @param pOutData 设备状态列表输出缓冲区
     * @return 固定返回 -1
     */
    public int SysSensorCheck(byte[] pOutData) {
        PosByteArray pArg = new PosByteArray(pOutData, pOutData.length);
        return -1;
    }

    /**
     * 设置系统日期和时间。
     *
     * @param pData [In] BCD 格式 YYYYMMD，比如 2007 年 1 月 7 日，则传入的数据为 BYTE bData[7] =
     *              {0x20,0x07,0x01,0x07} 参数错误 参考附录 B 错误代码定义。
     * @return 固定返回 0
     */
    public int SysSetDateTime(byte[] pData) {
        mPosAccessoryManager.setDateTime(pData);
        return 0;
    }

    public PosByteArray getRandom(int iLen) {
        PosByteArray output = new PosByteArray();
        // The status code from PedGetRandom is not returned. The caller gets only the PosByteArray
        // the SDK filled and cannot read success or failure from this method's return value.
        mPosSecurityManager.PedGetRandom(iLen, output);
        return output;
    }

}
