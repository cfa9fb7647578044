/*
 * Loads EMV terminal parameters from BER-TLV byte buffers into a shared EMV core manager, and for
 * the contactless side also into the PiccParam store. AID buffers are walked tag by tag into a
 * contact PosEmvAppList and a contactless PiccAid. CAPK buffers are walked into a PosEmvCapk, or
 * restarted as a PosEmvSmCapk when the algorithm indicator is 4. BIN lists use a length-prefixed
 * ASCII format and go into the exception file. getInstance must run first, because it creates the
 * static PosEmvCoreManager and initialises its environment, and every load and delete method calls
 * through that manager.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

import ru.quaralix.cachboxtouch.CUPParam;

public class LoadParamManage
{
    /**
     * Lazily created single instance returned by getInstance; it is created on the first call and
     * reused afterwards.
     */
    private static LoadParamManage loadParam = null;
    /**
     * Shared EMV core handle used by every method except the parsers' private helper. It stays
     * null until getInstance has run once.
     */
    private static PosEmvCoreManager mPosEmv = null;

    /**
     * Creates the instance and the EMV core handle independently, each only when it is still null.
     * The second check can therefore initialise the core even when the instance already exists.
     */
    public static LoadParamManage getInstance()
    {
        if (null == loadParam)
        {
            loadParam = new LoadParamManage();
        }

        if (null == mPosEmv)
        {
            mPosEmv = PosEmvCoreManager.getDefault();
            // Environment initialisation runs once, on the same call that first obtains the
            // default manager, before any parameter is added.
            mPosEmv.EmvEnvInit();
        }
        return loadParam;
    }

    /**
     * Tells whether src can be copied into dst starting at dstPos without running past its end.
     * For example, a 5-byte value at position 1 needs dst.length of at least 6. A null dst returns
     * false rather than throwing.
     */
    private static boolean fits(byte[] src, byte[] dst, int dstPos)
    {
        return dst != null && dstPos + src.length <= dst.length;
    }

    /**
     * Feeds the same AID TLV buffer to both the contactless and the contact loaders. The
     * contactless loader gets only ContactlessCapability, and the contact loader gets
     * ContactCapability and ExCapability.
     */
    public int LoadAIDParam(byte[] dat, int len,byte[] ContactCapability, byte[] ContactlessCapability, byte[] ExCapability)
    {
        LogUtil.si(getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(dat, len));

        // The contactless result is discarded, so a -1 from that parse does not stop the contact
        // load or change this method's return value.
        LoadContactlessAIDParam(dat, len, ContactlessCapability);    //写入非接参数

        // The return value is the contact loader's result: -1 on a parse failure, otherwise
        // whatever EmvAddTermSptApp returns.
        return LoadContactAIDParam(dat, len,ContactCapability,ExCapability);      //写入接触参数
    }

    /**
     * Builds a PiccAid from the TLV buffer and returns -1 as soon as any element is malformed or
     * too large for its target field. Otherwise it fills fixed defaults, marks the AID as
     * initialised and returns 0. The AID is stored only when overseas-card support is enabled.
     */
    public int LoadContactlessAIDParam(byte[] dat, int len, byte[] capability)
    {
        PiccAid aidParam = new PiccAid();
        LogUtil.si(getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(dat, len));
        int i = 0;
        int[] temp;
        int vl = 0;
        while (i < len)
        {
            // The parser's result is used as tag, value offset and value length, in that order.
            // Offset and length are absolute positions in dat.
            temp = AppUtil.TLVParse_new(dat, i);

            // Rejects a missing parse result or a value that would end beyond the array. The check
            // uses dat.length, not len.
            if (temp == null || temp.length != 3 || dat.length < temp[1] + temp[2])
            {
                return -1;
            }

            int offset = temp[1];
            vl = temp[2];
            // A fresh copy of just the value bytes, so each case works on a buffer whose length
            // equals the TLV length.
            byte[] newBuf = new byte[vl];
            System.arraycopy(dat, offset, newBuf, 0, vl);


            // Unknown tags fall through to default and are skipped. A repeated tag overwrites the
            // earlier value, so the last occurrence wins.
            switch (temp[0])
            {
                case 0x9F06:
                    // The AID length is stored as a byte alongside the copied bytes. A value that
                    // does not fit the AID array aborts the whole load with -1.
                    if (!fits(newBuf, aidParam.AID, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.AID, 0, vl);
                    aidParam.AidLen = (byte) vl;
                    break;
                case 0x9F08:
                case 0x9F09:
                    if (!fits(newBuf, aidParam.Version, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.Version, 0, newBuf.length);
                    break;
                case 0xDF11: //TACDefault
                    if (!fits(newBuf, aidParam.TACDefault, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACDefault, 0, newBuf.length);
                    break;
                case 0xDF12:
                    if (!fits(newBuf, aidParam.TACOnline, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACOnline, 0, newBuf.length);
                    break;
                case 0xDF13:
                    if (!fits(newBuf, aidParam.TACDenial, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACDenial, 0, newBuf.length);
                    break;
                case 0xDF14:
                    // DOL fields are length-prefixed: byte 0 holds the value length and the value
                    // starts at byte 1. A 3-byte DOL therefore needs an array of at least 4.
                    if (!fits(newBuf, aidParam.dDOL, 1)) { return -1; }
                    aidParam.dDOL[0] = (byte) newBuf.length;
                    System.arraycopy(newBuf, 0, aidParam.dDOL, 1, newBuf.length);
                    break;
                case 0x9F1D:
                    // TMRD is truncated to its first 8 bytes instead of being rejected, and the
                    // presence flag is set either way.
                    if (newBuf.length > 8)
                    {
                        System.arraycopy(newBuf, 0, aidParam.TMRD, 0, 8);

                    }
                    else
                    {
                        System.arraycopy(newBuf, 0, aidParam.TMRD, 0, newBuf.length);
                    }
                    aidParam.useTMRD = (byte) 1;
                    LogUtil.si(getClass(), "[0x9F1D]" + BCDHelper.bcdToString(newBuf,0,newBuf.length));
                    break;
                // 0x9F7b is the same integer as 0x9F7B. Seeing this tag turns on all three EC
                // flags and sets the indicator value to 1.
                case 0x9F7b:
                    String tempBCD7b = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    aidParam.ucECTSIFlg = 1;
                    aidParam.ucECTSIVal = 1;
                    aidParam.ucECTTLFlg = 1;
                    // The BCD digits are read in base 10, so the string "000000010000" gives
                    // 10000. Non-numeric text makes Long.parseLong throw NumberFormatException,
                    // which this method does not catch.
                    aidParam.ulECTTLVal = Long.parseLong(tempBCD7b,10);
                    LogUtil.si(getClass(), "[0x9F7B]" + aidParam.ulECTTLVal);
                    break;
                case 0x9F66://Contactless only
                    // TTQ is cut to 4 bytes when longer; shorter values fill only the leading
                    // bytes and leave the rest as they were.
                    if (newBuf.length > 4)
                    {
                        System.arraycopy(newBuf, 0, aidParam.TTQ, 0, 4);
                    }
                    else
                    {
                        System.arraycopy(newBuf, 0, aidParam.TTQ, 0, newBuf.length);
                    }
                    aidParam.useTTQ = (byte) 1;
                    LogUtil.si(getClass(), "[0x9F66]" + BCDHelper.bcdToString(newBuf,0,newBuf.length));
                    break;
                case 0x97: //tDOL
                    if (!fits(newBuf, aidParam.tDOL, 1)) { return -1; }
                    aidParam.tDOL[0] = (byte) newBuf.length;
                    System.arraycopy(newBuf, 0, aidParam.tDOL, 1, newBuf.length);
                    break;
                case 0xDF01:
                    if (newBuf.length < 1) { return -1; }
                    aidParam.SelFlag = newBuf[0];
                    break;
                case 0xDF15:
                    String tmpString = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    // The threshold is read in base 16 from the same kind of digit string the
                    // limits read in base 10. "00000100" therefore gives 256 here but would give
                    // 100 for DF19/DF20/DF21.
                    aidParam.Threshold = Long.parseLong(tmpString,16);
                    LogUtil.si(getClass(), "[0xDF15]" + aidParam.Threshold);
                    break;
                case 0xDF16:
                    String tmpBCD = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    // Byte.parseByte accepts only -128 to 127, so a percentage string such as "99"
                    // works but "200" throws NumberFormatException.
                    aidParam.MaxTargetPer = Byte.parseByte(tmpBCD, 10);
                    break;
                case 0xDF17:
                    String tmpBCD17 = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    aidParam.TargetPer = Byte.parseByte(tmpBCD17, 10);
                    break;
                case 0xDF18:
                    if (newBuf.length < 1) { return -1; }
                    aidParam.OnlinePinSpt = newBuf[0];
                    break;
                case 0x9F1B:
                    String tmpString1B = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    // The floor limit is read in base 16 as well. The string "00001388" gives
                    // 5000.
                    aidParam.FloorLimit= Long.parseLong(tmpString1B,16);
                    LogUtil.si(getClass(), "[0x9F1B]" + aidParam.FloorLimit);
                    break;
                case 0xDF8B02:
                    // DF8B02 is truncated to 4 bytes and its use flag is set regardless of length.
                    if (newBuf.length > 4)
                    {
                        System.arraycopy(newBuf, 0, aidParam.DF8B02, 0, 4);
                    }
                    else
                    {
                        System.arraycopy(newBuf, 0, aidParam.DF8B02, 0, newBuf.length);
                    }
                    aidParam.useDF8B02 = (byte) 1;
                    LogUtil.si(getClass(), "[0xDF8B02]" + BCDHelper.bcdToString(newBuf,0,newBuf.length));
                    break;
                case 0xDF8119://Contactless only
                    // Only the first byte of the NoCVM value is copied.
                    if (newBuf.length > 1)
                    {
                        System.arraycopy(newBuf, 0, aidParam.NoCVM, 0, 1);
                    }
                    else
                    {
                        System.arraycopy(newBuf, 0, aidParam.NoCVM, 0, newBuf.length);
                    }
                    aidParam.useNoCVM = (byte) 1;
                    LogUtil.si(getClass(), "[0xDF8119]" + BCDHelper.bcdToString(newBuf,0,newBuf.length));
                    break;
                case 0xDF19:
                    // Each of the three contactless limits sets its existence flag before parsing,
                    // so the flag is already 1 if the parse throws.
                    aidParam.IfContactlessOfflineTransMoneyLimitExist =  1;
                    aidParam.ContactlessOfflineTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    LogUtil.si(getClass(), "[0xDF19]" + aidParam.ContactlessOfflineTransMoneyLimit);
                    break;
                case 0xDF20:
                    aidParam.IfContactlessTransMoneyLimitExist =  1;
                    aidParam.ContactlessTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    LogUtil.si(getClass(), "[0xDF20]" + aidParam.ContactlessTransMoneyLimit);
                    break;
                case 0xDF21:
                    aidParam.IfTermDoCvmMoneyLimitExist =  1;
                    aidParam.TermDoCvmMoneyLimit = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    LogUtil.si(getClass(), "[0xDF21]" + aidParam.TermDoCvmMoneyLimit);
                    break;
                default:
                    break;
            }

            // Continues at the end of the current value. A parser result whose offset plus length
            // does not grow would make this loop stall.
            i = temp[1] + temp[2];
        }

        // These defaults are applied after parsing, so no TLV tag can change random selection,
        // velocity check, floor-limit check or the 10000 least-transaction limit.
        aidParam.RandTransSel = 1;
        aidParam.VelocityCheck = 1;
        aidParam.FloorLimitCheck = 1;
        aidParam.TermLeastTransLimit = 10000;
        // The AID-initialised flag is set even when the overseas branch below is skipped and
        // nothing is added to PiccParam.
        GlobalTransData.getInstance().setAidInit(true);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            // A terminal capability override is applied only when it is exactly 3 bytes long and
            // the property allows it. Any other length is silently ignored.
            if (capability != null && capability.length == 3&&Property.getInstance().ifSupportSetAidCapability()) {
                aidParam.useTC = 1;
                System.arraycopy(capability, 0, aidParam.Capability, 0,3);
                LogUtil.si(getClass(), "appParam.useTC:" + aidParam.useTC);
                LogUtil.si(getClass(), "appParam.Capability:" + BCDHelper.bcdToString(aidParam.Capability,0,aidParam.Capability.length));
            }

            LogUtil.si(getClass(), "save aidParam");
            LogUtil.si(getClass(), "appParam contactless:" + aidParam.toString());
            // The result of PiccAddAid is not checked, and the method still returns 0.
            PiccParam.getInstance().PiccAddAid(aidParam);
        }
        return 0;
    }

    /**
     * Same TLV walk as the contactless loader, but into a PosEmvAppList whose amount fields are
     * int. Values parsed as long are clamped to Integer.MAX_VALUE before narrowing. There are no
     * TMRD, TTQ, DF8B02 or NoCVM cases here; those tags fall to default.
     */
    public int LoadContactAIDParam(byte[] dat, int len, byte[] capability,byte[] exCapability)
    {
        PosEmvAppList aidParam = new PosEmvAppList();
        LogUtil.si(getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(dat, len));
        int i = 0;
        int[] temp;
        int vl = 0;
        while (i < len)
        {
            temp = AppUtil.TLVParse_new(dat, i);

            if (temp == null || temp.length != 3 || dat.length < temp[1] + temp[2])
            {
                return -1;
            }

            int offset = temp[1];
            vl = temp[2];
            byte[] newBuf = new byte[vl];
            System.arraycopy(dat, offset, newBuf, 0, vl);
            switch (temp[0])
            {
                case 0x9F06:
                    if (!fits(newBuf, aidParam.AID, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.AID, 0, newBuf.length);
                    aidParam.AidLen = (byte) newBuf.length;
                    break;
                case 0x9F08:
                case 0x9F09:
                    if (!fits(newBuf, aidParam.Version, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.Version, 0, newBuf.length);
                    break;
                case 0xDF11: //TACDefault
                    if (!fits(newBuf, aidParam.TACDefault, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACDefault, 0, newBuf.length);
                    break;
                case 0xDF12:
                    if (!fits(newBuf, aidParam.TACOnline, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACOnline, 0, newBuf.length);
                    break;
                case 0xDF13:
                    if (!fits(newBuf, aidParam.TACDenial, 0)) { return -1; }
                    System.arraycopy(newBuf, 0, aidParam.TACDenial, 0, newBuf.length);
                    break;
                case 0xDF14:
                    if (!fits(newBuf, aidParam.dDOL, 1)) { return -1; }
                    aidParam.dDOL[0] = (byte) newBuf.length;
                    System.arraycopy(newBuf, 0, aidParam.dDOL, 1, newBuf.length);
                    break;
                case 0x97:
                    if (!fits(newBuf, aidParam.tDOL, 1)) { return -1; }
                    aidParam.tDOL[0] = (byte) newBuf.length;
                    System.arraycopy(newBuf, 0, aidParam.tDOL, 1, newBuf.length);
                    break;
                case 0xDF01:
                    if (newBuf.length < 1) { return -1; }
                    aidParam.SelFlag = newBuf[0];
                    break;
                case 0xDF15:
                    String tmpString = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    long temp15 = Long.parseLong(tmpString,16);
                    // Clamping avoids a negative int after the cast. For example, "FFFFFFFF"
                    // parsed in base 16 is 4294967295, which exceeds 2147483647 and is stored as
                    // 2147483647.
                    if (temp15 > Integer.MAX_VALUE)
                    {
                        aidParam.Threshold = Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.Threshold = (int) temp15;
                    }
                    LogUtil.si(getClass(), "[0xDF15]" + aidParam.Threshold);
                    break;
                case 0xDF16:
                    String tmpBCD = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    aidParam.MaxTargetPer = Byte.parseByte(tmpBCD, 10);
                    break;
                case 0xDF17:
                    String tmpBCD17 = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    aidParam.TargetPer = Byte.parseByte(tmpBCD17, 10);
                    break;
                case 0xDF18:
                    if (newBuf.length < 1) { return -1; }
                    aidParam.OnlinePinSpt = newBuf[0];
                    break;
                case 0x9F1B:
                    String tmpString1B = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    long temp1B = Long.parseLong(tmpString1B,16);

                    if (temp1B > Integer.MAX_VALUE)
                    {
                        aidParam.FloorLimit= Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.FloorLimit = (int) temp1B;
                    }
                    LogUtil.si(getClass(), "[0x9F1B]" + aidParam.FloorLimit);
                    break;
                case 0xDF19:
                    aidParam.IfContactlessOfflineTransMoneyLimitExist =  1;
                    // Base 10 here: "000000500000" gives 500000, which fits in an int and is
                    // stored as is.
                    long temp19 = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    if (temp19 > Integer.MAX_VALUE)
                    {
                        aidParam.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.ContactlessOfflineTransMoneyLimit = (int) temp19;
                    }
                    LogUtil.si(getClass(), "[0xDF19]" + aidParam.ContactlessOfflineTransMoneyLimit);
                    break;
                case 0xDF20:
                    aidParam.IfContactlessTransMoneyLimitExist =  1;
                    long temp20 = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    if (temp20 > Integer.MAX_VALUE)
                    {
                        aidParam.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.ContactlessTransMoneyLimit = (int) temp20;
                    }
                    LogUtil.si(getClass(), "[0xDF20]" + aidParam.ContactlessTransMoneyLimit);
                    break;
                case 0xDF21:
                    aidParam.IfTermDoCvmMoneyLimitExist =  1;
                    long temp21 = Long.parseLong(BCDHelper.bcdToString(newBuf, 0, newBuf.length),10);
                    if (temp21 > Integer.MAX_VALUE)
                    {
                        aidParam.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.TermDoCvmMoneyLimit = (int) temp21;
                    }
                    LogUtil.si(getClass(), "[0xDF21]" + aidParam.TermDoCvmMoneyLimit);
                    break;

                case 0x9F7B:
                    String tmpString7B = BCDHelper.bcdToString(newBuf, 0, newBuf.length);
                    aidParam.ucECTSIFlg = 1;
                    aidParam.ucECTSIVal = 1;
                    aidParam.ucECTTLFlg = 1;
                    // The EC limit goes through the same base-10 parse and clamp as DF19 to DF21.
                    long temp7B = Long.parseLong(tmpString7B,10);
                    if (temp7B > Integer.MAX_VALUE)
                    {
                        aidParam.ulECTTLVal = Integer.MAX_VALUE;
                    }
                    else
                    {
                        aidParam.ulECTTLVal = (int) temp7B;
                    }
                    LogUtil.si(getClass(), "[0x9F7B]" + aidParam.ulECTTLVal);
                    break;
                // Unrecognised tags are ignored and parsing continues.
                default:
            }



            i = temp[1] + temp[2];
        }
        aidParam.RandTransSel = 1;
        aidParam.VelocityCheck = 1;
        aidParam.FloorLimitCheck = 1;
        aidParam.TermLeastTransLimit = 10000;
        GlobalTransData.getInstance().setAidInit(true);

        // Extended capability is applied only for exactly 5 bytes, with the property switch on; it
        // is independent of the 3-byte capability check below.
        if (exCapability != null && exCapability.length == 5 &&Property.getInstance().ifSupportSetAidExCapability()) {
            aidParam.useATC = 1;
            System.arraycopy(exCapability, 0, aidParam.ExCapability, 0,5);
            LogUtil.si(getClass(), "appParam.useATC:" + aidParam.useATC);
            LogUtil.si(getClass(), "appParam.ExCapability:" + BCDHelper.bcdToString(aidParam.ExCapability,0,aidParam.ExCapability.length));
        }

        if (capability != null && capability.length == 3&&Property.getInstance().ifSupportSetAidCapability()) {
            aidParam.useTC = 1;
            System.arraycopy(capability, 0, aidParam.Capability, 0,3);
            LogUtil.si(getClass(), "appParam.useTC:" + aidParam.useTC);
            LogUtil.si(getClass(), "appParam.Capability:" + BCDHelper.bcdToString(aidParam.Capability,0,aidParam.Capability.length));
        }

        LogUtil.si(getClass(), "save aidParam");
        LogUtil.si(getClass(), "appParam contact:" + aidParam.toString());
        // The core manager's add result becomes this method's return value and, through
        // LoadAIDParam, the combined load result.
        return mPosEmv.EmvAddTermSptApp(aidParam);
    }

    /**
     * Adds an already built application entry directly, bypassing TLV parsing, the defaults and
     * the capability overrides.
     */
    public int LoadAIDParam(PosEmvAppList appList)
    {
        return mPosEmv.EmvAddTermSptApp(appList);
    }

    /**
     * Parses a CAPK TLV buffer into a PosEmvCapk and adds it to the EMV core. It also adds it to
     * PiccParam when overseas cards are supported. It returns -1 on a malformed element; an
     * algorithm indicator of 4 hands the whole buffer to the SM loader.
     */
    public int LoadCAPKParam(byte[] dat, int len)
    {
        LogUtil.si(getClass(), "CAPK[" + len + "]" + BCDHelper.hex2DebugHexString(dat, len));
        PosEmvCapk caPublicKey = new PosEmvCapk();
        PosEmvCapk tempCapkParam = new PosEmvCapk();
        int i = 0;
        short[] temp;
        int vl = 0;

        while (i < len)
        {
            // This parser returns shorts, so tags above 0x7FFF come back negative. That is why the
            // cases below cast their constants to short.
            temp = AppUtil.TLVParse(dat, i);
            // Negative offset or length values are rejected before they can be used as array
            // positions or sizes.
            if (temp == null || temp.length != 3 || temp[1] < 0 || temp[2] < 0 || dat.length < temp[1] + temp[2])
            {
                return -1;
            }

            int offset = temp[1];
            vl = temp[2];
            byte[] newBuf = new byte[vl];
            System.arraycopy(dat, offset, newBuf, 0, vl);

            switch (temp[0])
            {
                // (short) 0x9f06 is negative, which matches the sign-extended tag returned by
                // TLVParse.
                case (short) 0x9f06:
                    {
                        if (!fits(newBuf, caPublicKey.RID, 0)) { return -1; }
                        System.arraycopy(newBuf, 0, caPublicKey.RID, 0,
                                newBuf.length);
                    }
                    break;
                case (short) 0x9f22:
                    {
                        if (newBuf.length < 1) { return -1; }
                        caPublicKey.KeyID = newBuf[0];
                    }
                    break;

                case (short) 0xdf06: //HashInd
                    {
                        if (newBuf.length < 1) { return -1; }
                        caPublicKey.HashInd = newBuf[0];
                    }
                    break;
                case (short) 0xdf07: //ArithInd
                    {
                        if (newBuf.length < 1) { return -1; }
                        caPublicKey.ArithInd = newBuf[0];
                        // On algorithm indicator 4 the buffer is reparsed from the start by the SM
                        // loader. Anything already collected in caPublicKey is discarded, and the
                        // PiccParam step is skipped.
                        if (4 == caPublicKey.ArithInd)
                        {
                            return LoadSm4CAPKParam(dat, len);
                        }
                    }
                    break;
                case (short) 0xdf02: //Modul
                    {
                        // The modulus is capped at 248 bytes, and its length is recorded before
                        // the copy.
                        if (newBuf.length > 248) { return -1; }
                        caPublicKey.ModulLen = newBuf.length;
                        System.arraycopy(newBuf, 0, caPublicKey.Modul, 0,
                                newBuf.length);
                    }
                    break;
                case (short) 0xdf05: //ExpDate
                    {
                        // An 8-byte date skips its first 2 bytes and converts the remaining 6
                        // ASCII digits to 3 BCD bytes. For example, bytes "20301231" become
                        // "301231" and then 30 12 31.
                        if (temp[2] == 8)
                        {
                            byte[] tempDate = new byte[6];
                            System.arraycopy(newBuf, 2, tempDate, 0, 6);

                            byte[] tempExpDate = BCDASCII.fromASCIIToBCD(tempDate, 0, 6, false);
                            System.arraycopy(tempExpDate, 0, caPublicKey.ExpDate, 0,
                                    tempExpDate.length);
                        }
                        else if (temp[2] == 4)
                        {
                            // A 4-byte date drops its first byte and keeps the last 3 as already
                            // BCD. Other lengths leave ExpDate untouched.
                            byte[] tempDate = new byte[3];
                            System.arraycopy(newBuf, 1, tempDate, 0, 3);
                            System.arraycopy(tempDate, 0, caPublicKey.ExpDate, 0,
                                    tempDate.length);
                        }
                    }
                    break;
                case (short) 0xdf03: //CheckSum
                    {
                        if (!fits(newBuf, caPublicKey.CheckSum, 0)) { return -1; }
                        System.arraycopy(newBuf, 0, caPublicKey.CheckSum, 0,
                                newBuf.length);
                    }
                    break;
                case (short) 0xdf04: //Exponent
                    {
                        // The exponent length is recorded so the key knows how many leading
                        // Exponent bytes are valid.
                        if (!fits(newBuf, caPublicKey.Exponent, 0)) { return -1; }
                        caPublicKey.ExponentLen = newBuf.length;
                        System.arraycopy(newBuf, 0, caPublicKey.Exponent, 0,
                                newBuf.length);
                    }
                    break;
                default:
            }
            // Advances to the byte after the current value; the int sum of two shorts cannot
            // overflow.
            i = temp[1] + temp[2];
        }

        // The CAPK-initialised flag is set before either add call, whatever their outcome.
        GlobalTransData.getInstance().setCapkInit(true);

        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(getClass(),"capk结构数据:"+caPublicKey.toString());
            PiccParam.getInstance().PiccAddCapk(caPublicKey);
        }
        // Only the EMV core's result is returned; the PiccParam add has no effect on it.
        int ret = mPosEmv.EmvAddCapk(caPublicKey);
        LogUtil.si(getClass(), "mPosEmv.EmvAddCapk ret:"+ret);
        return ret;
    }

    /**
     * Adds a ready-made key directly to the core without parsing.
     */
    public int LoadCAPKParam(PosEmvCapk capkList)
    {
        return mPosEmv.EmvAddCapk(capkList);
    }

    /**
     * Parses the same CAPK TLV layout into an SM key and adds only that key to the EMV core. It
     * returns -1 on a malformed element.
     */
    public int LoadSm4CAPKParam(byte[] dat, int len)
    {
        LogUtil.si(getClass(), "LoadSm4CAPKParam[" + len + "]" + BCDHelper.hex2DebugHexString(dat, len));
        PosEmvSmCapk signCaPublicKey = new PosEmvSmCapk();
        PosEmvSmCapk encryCaPublicKey = new PosEmvSmCapk();
        int i = 0;
        short[] temp;
        int vl = 0;

        while (i < len)
        {
            temp = AppUtil.TLVParse(dat, i);
            if (temp == null || temp.length != 3 || temp[1] < 0 || temp[2] < 0 || dat.length < temp[1] + temp[2])
            {
                return -1;
            }
            // Each element's tag, offset and length are logged before use, which traces where a
            // malformed buffer stopped.
            LogUtil.si(getClass(), "tagInfo.length=" + temp.length);

            int offset = temp[1];
            vl = temp[2];
            LogUtil.si(getClass(), "TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(temp[0]), false) + " tagInfo[1]=" + temp[1] + " tagInfo[2]=" + temp[2]);
            byte[] newBuf = new byte[vl];
            System.arraycopy(dat, offset, newBuf, 0, vl);
            LogUtil.si(getClass(), "TLVParse buffer[" + StringUtil.toHexString(newBuf) + "]");
            switch (temp[0])
            {
                case (short) 0x9f06:
                    {
                        if (!fits(newBuf, signCaPublicKey.RID, 0)) { return -1; }
                        System.arraycopy(newBuf, 0, signCaPublicKey.RID, 0, newBuf.length);
                    }
                    break;
                case (short) 0x9f22:
                    {
                        if (newBuf.length < 1) { return -1; }
                        signCaPublicKey.KeyID = newBuf[0];
                    }
                    break;

                case (short) 0xdf06: //HashInd
                    {
                        if (newBuf.length < 1) { return -1; }
                        signCaPublicKey.HashInd = newBuf[0];
                    }
                    break;
                case (short) 0xdf07: //ArithInd
                    {
                        if (newBuf.length < 1) { return -1; }
                        signCaPublicKey.ArithInd = newBuf[0];
                    }
                    break;
                case (short) 0xdf02: //Modul
                    {
                        // The SM public key must be exactly 64 bytes. The first 32 become Px and
                        // the last 32 become Py.
                        if (newBuf.length != 64) { return -1; }
                        System.arraycopy(newBuf, 0, signCaPublicKey.Px, 0, 32);
                        System.arraycopy(newBuf, 32, signCaPublicKey.Py, 0,
                                32);
                    }
                    break;
                case (short) 0xdf05: //ExpDate
                    {
                        // Dates follow the same 8-byte ASCII and 4-byte BCD handling as the
                        // regular CAPK loader.
                        if (temp[2] == 8)
                        {
                            byte[] tempDate = new byte[6];
                            System.arraycopy(newBuf, 2, tempDate, 0, 6);
                            byte[] tempExpDate = BCDASCII.fromASCIIToBCD(tempDate, 0, 6, false);
                            System.arraycopy(tempExpDate, 0, signCaPublicKey.ExpDate, 0, tempExpDate.length);
                        }
                        else if (temp[2] == 4)
                        {
                            byte[] tempDate = new byte[3];
                            System.arraycopy(newBuf, 1, tempDate, 0, 3);
                            System.arraycopy(tempDate, 0, signCaPublicKey.ExpDate, 0, tempDate.length);
                        }
                    }
                    break;
                case (short) 0xdf03: //CheckSum
                    {
                        if (!fits(newBuf, signCaPublicKey.checkSum, 0)) { return -1; }
                        System.arraycopy(newBuf, 0, signCaPublicKey.checkSum, 0, newBuf.length);
                    }
                    break;
                case (short) 0xdf04: //Exponent
                    {
                        if (!fits(newBuf, signCaPublicKey.Exponent, 0)) { return -1; }
                        signCaPublicKey.ExponentLen = newBuf.length;
                        System.arraycopy(newBuf, 0, signCaPublicKey.Exponent, 0, newBuf.length);
                    }
                    break;
                default:
            }
            // Same advance rule as the regular CAPK parse; the new position is logged to follow
            // the walk.
            i = temp[1] + temp[2];
            LogUtil.si(getClass(), "TLVParse end i=" + i);
        }

        GlobalTransData.getInstance().setCapkInit(true);
        // The return value is the core's SM-key add result. Nothing is added to PiccParam on this
        // path.
        return mPosEmv.EmvAddSmCapk(signCaPublicKey);
    }

    /**
     * Reads a list of entries, each made of two ASCII decimal digits giving a length followed by
     * that many ASCII hex digits. Each entry is turned into a 12-byte exception-file record. It
     * optionally clears existing records first and returns -1 on a truncated or oversized entry,
     * otherwise 0.
     */
    public int LoadBINParam(byte[] binlist, int len, boolean isDelFirst)
    {
        if (isDelFirst)
        {
            // Clearing happens before any parsing, so a later -1 leaves the exception file empty
            // or partly refilled.
            mPosEmv.EmvDelAllExceptionFile();
        }

        int i = 0;
        while (i < len)
        {
            // Both length digits must be present in the array before they are read.
            if (i + 2 > binlist.length)
            {
                return -1;
            }
            byte[] binlenarray = new byte[2];
            System.arraycopy(binlist, i, binlenarray, 0, 2);
            // "06" gives 6. Non-digit characters make Integer.parseInt throw
            // NumberFormatException, which is not caught.
            int binlen = Integer.parseInt(new String(binlenarray, 0, 2));
            i += 2;
            // A prefix such as "-1" parses as negative and is rejected, as is a length running
            // past the array.
            if (binlen < 0 || i + binlen > binlist.length)
            {
                return -1;
            }
            byte[] newBuf = new byte[binlen];
            System.arraycopy(binlist, i, newBuf, 0, binlen);
            LogUtil.si(getClass(), "binlen: " + BCDHelper.hex2DebugHexString(binlenarray, 2));
            LogUtil.si(getClass(), "BIN[" + binlen + "]" + BCDHelper.hex2DebugHexString(newBuf, binlen));
            i += binlen;
            byte tempBuff[] = new byte[12];

            // Odd digit counts are rounded down to even before conversion, so 7 digits convert
            // only the first 6.
            byte tempBcd[] = BCDHelper.stringToBcd(new String(newBuf), newBuf.length / 2 * 2);
            // Byte 11 is reserved for the length, so at most 11 converted bytes fit in the record.
            if (tempBcd.length > tempBuff.length - 1)
            {
                return -1;
            }
            System.arraycopy(tempBcd, 0, tempBuff, 0, tempBcd.length);
            // The last record byte holds the byte count: binlen 6 gives 3, and binlen 7 also gives
            // 3.
            tempBuff[11] = (byte) (binlen / 2);
            // The add result is not checked, so a rejected record does not stop the loop.
            mPosEmv.EmvAddExceptionFile(tempBuff);
            LogUtil.si(getClass(), "index = " + i);
        }

        return 0;
    }

    public void DelExceptionFile()
    {
        // Removes every exception-file record, the same call LoadBINParam makes when isDelFirst is
        // true.
        mPosEmv.EmvDelAllExceptionFile();
    }

    public int DeleteAllTerParamFile()
    {
        // Every CAPK is deleted first, but its result is dropped; only the application deletion
        // result is returned.
        mPosEmv.EmvDelAllCapk();
        return mPosEmv.EmvDelAllTermSptApp();
    }

    //将aid写入
    public void writeAid()
    {
        LogUtil.si(getClass(), "writeAid() >> ");

        String str = null;
        // Fetches the singleton instead of using this, which also makes sure the EMV core is
        // initialised.
        LoadParamManage tempLoadParamManage = LoadParamManage.getInstance();
        for (int i = 0; i < CUPParam.aid_data.length; i++)
        {
            str = CUPParam.aid_data[i];
            int len = 0;
            // The byte count is half the hex string length, rounded up. A 7-character string gives
            // 3 + 1 = 4 bytes.
            len = (str.length()) / 2 + str.length() % 2;

            byte[] test_Hex_byte_Array = new byte[len];
            BCDASCII.fromASCIIToBCD(str.getBytes(), 0, str.length(), test_Hex_byte_Array, 0, false);

            String str2 = BCDASCII.bytesToHexString(test_Hex_byte_Array, len);
            LogUtil.si(getClass(), "AID[" + i + "]" + str2);

            // No capability arrays are passed, so no capability overrides apply. Each entry's
            // result is ignored, so one bad entry does not stop the others.
            tempLoadParamManage.LoadAIDParam(test_Hex_byte_Array, len, null, null, null);
        }
		LogUtil.si(getClass(), " END writeAid() %%%%%");
	}

	//将capk写入
	public void writeCapk()
	{
		LogUtil.si(getClass(), "writeCapk() >> ");

		String str = null;

		LoadParamManage tempLoadParamManage = LoadParamManage.getInstance();
		for (int i = 0; i < CUPParam.ca_data.length; i++)
		{
			str = CUPParam.ca_data[i];
			int len = 0;
			// The same rounded-up half length as writeAid.
			len = (str.length()) / 2 + str.length() % 2;
			byte[] test_Hex_byte_Array = new byte[len];
			BCDASCII.fromASCIIToBCD(str.getBytes(), 0, str.length(), test_Hex_byte_Array, 0, false);
			String str2 = BCDASCII.bytesToHexString(test_Hex_byte_Array, len);
			LogUtil.si(getClass(), "CAPK[" + i + "]" + str2);
			// Each key's load result is ignored. A key with algorithm indicator 4 goes to the SM
			// loader inside LoadCAPKParam.
			tempLoadParamManage.LoadCAPKParam(test_Hex_byte_Array, len);
		}

		LogUtil.si(getClass(), " END writeCapk() %%%%%");
	}

	public void DeleteAid(String aid) {
		LogUtil.si(getClass(), " DeleteAid " + aid);
		// The hex string is converted to bytes, and the resulting array length is passed as the
		// AID length.
		byte[] data = BCDHelper.stringToBcd (aid, aid.length());
		// The result of the delete call is not returned to the caller.
		mPosEmv.EmvDelTermSptApp(data,data.length);
	}
	public void DeleteCapk(byte keyID, String RIDString) {
		LogUtil.si(getClass(), " DeleteCapk " + keyID);
		LogUtil.si(getClass(), " DeleteCapk " + RIDString);
		// The RID hex string becomes bytes, and the key is removed by key index together with that
		// RID.
		byte[] RID = BCDHelper.stringToBcd (RIDString, RIDString.length());
		mPosEmv.EmvDelCapk(keyID, RID);
	}
}
