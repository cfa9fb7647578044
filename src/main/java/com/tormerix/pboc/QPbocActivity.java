/*
 * Runs a contactless qPBOC card transaction through the kernel from PosEmvCoreManager, from
 * preprocessing and application selection through terminal processing, QPbocTrans, CVM, record
 * reading and FDDA, and reports the outcome through PbocCallbackHandler. A singleton from
 * getInstance keeps the kernel and the transaction context in static fields that every method
 * reads. DoPreProc loads amount and terminal parameters and DoQpbocTrans selects an application;
 * the flow methods then run the remaining kernel calls in that order and stop at the first result
 * that does not let them go on. Later work goes to the QpbocGo handler on the main looper as a
 * message code, with the pending step and kernel return kept in mApp.mCurrTran. setF55_BILL and
 * setReverseF55 pack kernel tag values into byte arrays that become the online and reversal data.
 * setRespData must run before the handler processes TOSENDFINALREQ.
 */
package com.tormerix.pboc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.ConstParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain class reached through getInstance, not an Android Activity; its static fields (kernel,
 * transaction context, last online result) are shared by every caller. Both Handler fields are
 * built in field initialisers from GlobalTransData.getInstance().mContext.getMainLooper(), so that
 * context must be non-null the first time getInstance creates the instance, or construction throws
 * a NullPointerException.
 */
public class QPbocActivity {

    /**
     * Message codes for QpbocGo's switch. The flow methods store one with setQpbocStep and post it
     * with sendEmptyMessage. The codes are all distinct and none is 0, which handleMessage treats
     * as the mapped result of application selection. Codes 2, 3, 11, 13 and 23 have no case of
     * their own, so they reach the default branch and do nothing.
     */
    private final int TOCREATEAPPLIST = 2;

    private final int TODOCVM = 7;
    private final int TODOFDDA = 5;
    private final int TODOICCTRANS = 14;
    private final int TODOMAGTRANS = 15;
    private final int TODOQPBOCTRANS = 9;
    private final int TODOSTDPBOCTRANS = 10;
    private final int TODOTERMPROCES = 4;
    private final int TOQUERYBALANCE = 20;
    private final int TOQUERYBUSIDETAIL = 22;
    private final int TOREADCARDLOG = 13;
    private final int TOREADYTOONLINE = 21;
    private final int TOSELECTAPP = 3;
    private final int TOSELECTOTHERCHANNEL = 11;
    private final int TOSENDCONFIRM = 6;
    private final int TOSENDFINALREQ = 8;
    final int BEGINTEST = 1;
    public boolean bNeedOnlinePin = false;
    /**
     * Reset to 0 when a type-281 flow starts; the detail step only logs it, and
     * getLastTenDetailInquiryInfo counts its own record index from 1.
     */
    private int iLogIndex = 0;
    final int INPUTPIN = 23;
    /**
     * Used to post runnable, which switches LED 112 off, 750 ms after card reading finishes.
     * postDelayed returns at once, so the kernel steps that follow are not held up by the delay.
     */
    Handler lcdHandler = new Handler(GlobalTransData.getInstance().mContext.getMainLooper());
    final int LOOPDELAY = 10;
    final int OFFLINETOLINESEL = 12;
    /**
     * Read by DoQpbocTrans when readlog is 0: false selects without GPO, the path used for balance
     * and detail queries (types 280 and 281), and true runs the normal select. The no-argument
     * flow and DoQPbocSimpleFlow() set it on every call; the Activity overloads leave whatever
     * value the previous run stored.
     */
    private static boolean gpo = true;
    /**
     * Shared transaction context. Its mCurrTran carries the type, the pending step, the mapped
     * kernel return and the result text between the flow methods and the handler. getInstance
     * fills it lazily and setPosApplication replaces it.
     */
    private static GlobalTransData mApp;
    /**
     * Kernel handle used by every method and also handed to PbocAppActivity for the fallback
     * steps. EmvEnvInit runs only when this is found null, so a handle that is already set is
     * reused without initialising it again.
     */
    public static PosEmvCoreManager mPosEmv;
    private static QPbocActivity instance;

    /**
     * Recreated at the start of each DoQPbocSimpleFlow() call and filled with PAN, masked PAN,
     * track, card sequence number and expiry as those tags are found; the other flows leave it
     * untouched.
     */
    public static OutputCardInfoData outputCardInfoData;
    /**
     * 0 or 1. Every flow sets it to 0 first, and only type 281 sets it to 1, which makes
     * EmvCreateAppList and the select step in DoQpbocTrans take the card-log path.
     */
    private static int readlog = 0;


    /**
     * Created by the first fallback to standard PBOC, contact or magnetic processing and reused
     * after that; setEmvInstance passes it the shared kernel before each hand-off.
     */
    private PbocAppActivity pboc = null;
    /**
     * Counts the retry after EmvCreateAppList returns -70001; DoPreProc sets it back to 0 on each
     * preprocessing pass.
     */
    int reTryTime = 0;
    /**
     * The latest packed online data built by setF55_BILL. The success path, the ARQC branch and
     * TOREADYTOONLINE read it, and each calls setF55_BILL just before it does.
     */
    FieldInfo field55 = null;

    /**
     * True once getInstance has created the singleton; nothing in this class sets instance back to
     * null, so the value stays true after that.
     */
    public static boolean bExistQpboc() {
        return instance != null;
    }

    public static OutputQPBOCResult out;

    /**
     * Sets up three pieces of shared state in order: the global transaction data, the singleton
     * and the kernel. EmvEnvInit runs only when mPosEmv is null, so repeated calls return the same
     * instance with the kernel already initialised.
     */
    public static QPbocActivity getInstance() {
        if (mApp == null)  mApp = GlobalTransData.getInstance();
        if (instance == null) {
            LogUtil.si(QPbocActivity.class, "实例化QPbocActivity");
            LogUtil.si(QPbocActivity.class, "Instantiation QPbocActivity");
            instance = new QPbocActivity();
        }
        if (mPosEmv == null) {
            LogUtil.si(QPbocActivity.class, "初始化emv内核");
            LogUtil.si(QPbocActivity.class, "Initialize the emv kernel");
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }

        return instance;
    }

    /**
     * Finishes a transaction after online authorisation by filling an OutputPBOCResult built on
     * the caller's intent, without posting any message or calling PbocCallbackHandler. It records
     * the available offline amount, the first 8 bytes of tag 0x9F26 as TC data, any issuer script
     * and the reversal data from setReverseF55, then releases the kernel and switches LED 240 off.
     * A negative IcResultRsp ends with the two-beep failure signal.
     */
    public void doAfterOnlineProcess(Intent intent) {
        LogUtil.si(getClass(), "TOSENDFINALREQ");
        // The amount is divided by 100 for the yuan text; a return of 12345 gives 123.45, and -1
        // means the read failed, which sets IcResultRsp to -1 and leads to the double beep at the
        // end.
        long balance = mPosEmv.QPbocGetAvailableOffSpdAmt();
        if (balance != -1) {
            mApp.mCurrTran.setIcResult("The unbalance can be used offline:" + (((double) balance) / 100) + " yuan");
            mApp.mCurrTran.setIcResultRsp(0);
        } else {
            mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
            mApp.mCurrTran.setIcResultRsp(-1);
        }
        OutputPBOCResult result = new OutputPBOCResult(intent);
        result.setResult(0);
        // The currency code is fixed at 156, and the raw amount, including -1 after a failed read,
        // is passed as text.
        result.setECBalance("156", Long.toString(balance));
        // Exactly 8 bytes are read from tag 0x9F26, so the kernel must hold that tag with at least
        // 8 bytes at this point.
        result.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData((short) 0x9F26), 0, 8));
        if (mApp.mCurrTran.getIssuerScript() != null) {
            result.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0,
                    mApp.mCurrTran.getIssuerScript().length));
        }
        // Each packed byte becomes two characters, which is why the target array is twice the
        // length; 10 bytes of reversal data give a 20-character string.
        byte[] reverse55 = setReverseF55();
        byte[] ascii = new byte[reverse55.length * 2];
        BCDASCII.fromBCDToASCII(reverse55, 0, ascii, 0, ascii.length, true);
        result.setReversalData(new String(ascii, 0, ascii.length));
        // The kernel is released before the beeps, after every tag this method needs has been
        // read.
        mPosEmv.EmvDevRelease();
        PosAccessoryManager.getDefault().setLed(240, false);
        // Two 1500/500 beeps 200 ms apart signal failure; the test uses the IcResultRsp set from
        // the balance read above.
        if (mApp.mCurrTran.getIcResultRsp() < 0) {
            PosAccessoryManager ld = PosAccessoryManager.getDefault();
            ld.setBeep(true, 1500, 500);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ld.setBeep(true, 1500, 500);
        }
    }

    /**
     * Runs the whole contactless transaction on the caller's thread and reports most outcomes
     * directly through PbocCallbackHandler. It posts to QpbocGo in three cases only: balance or
     * detail queries, a terminal-processing result other than -70008, and a QPbocTrans result
     * other than 1. Only types 280 and 281 run DoPreProc here; every other type goes to
     * DoQpbocTrans with whatever amount and parameters the kernel already holds. Each kernel
     * return is also passed to setLastErrCode, whose exceptions are caught and printed so the flow
     * carries on.
     */
    public void DoQPbocFlowWithoutHandler() {
        LogUtil.si(getClass(), "DoQPbocFlowWithoutHandler");
        PosAccessoryManager ld = PosAccessoryManager.getDefault();
        int ret = 0;
        // Cleared first so a type-281 run earlier does not leave DoQpbocTrans on the card-log
        // path.
        readlog = 0;
        if (mApp.mCurrTran.getType() == 280
                || mApp.mCurrTran.getType() == 281) {
            LogUtil.si(getClass(), "查询余额或者明细");
            LogUtil.si(getClass(), "Check the balance or details");
            // Queries select without GPO, and DoPreProc runs with amount 0.
            gpo = false;
            if (mPosEmv == null) {
                mPosEmv = PosEmvCoreManager.getDefault();
                mPosEmv.EmvEnvInit();
            }
            DoPreProc("0");
            if (mApp.mCurrTran.getType() == 281) {
                readlog = 1;
                iLogIndex = 0;
            }

        } else {
            gpo = true;
        }

        // DoQpbocTrans returns 0 or a negative code mapped from the kernel values. The exception
        // is -70001 from EmvCreateAppList, which it passes through unchanged so that the retry
        // below can see it.
        ret = DoQpbocTrans();
        LogUtil.si(getClass(), "DoQpbocTrans() >>>>>  iret : " + ret);
        LogUtil.si(getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));
        if (ret != 0) {
            // A one-time retry. ifQSupport is cleared first, so DoPreProc switches the terminal
            // function from 4 to 6, and the recursive call cannot enter this branch again.
            // DoPreProc also sets reTryTime back to 0, so it is the cleared flag that limits the
            // retry to one pass. The amount comes from the current transaction, not 0.
            if (ret == -70001 && GlobalTransData.getInstance().ifQSupport && reTryTime++ <= 3) {
                LogUtil.si(getClass(), "支持借贷记，重新走流程");
                LogUtil.si(getClass(), "Support debit and credit, re-flow");
                GlobalTransData.getInstance().ifQSupport = false;
                DoPreProc(mApp.mCurrTran.getAmt());
                DoQPbocFlowWithoutHandler();
                return;
            }
            Intent data = new Intent();
            // Codes -5 and -7 from the select step, and any other code, go to onError unchanged.
            // Only -9 is replaced by 1001; DoQpbocTrans returns -9 when no candidate AID starts
            // with A000000333, or after a select exception it has already reported as -70013.
            if (ret == -5 || ret == -7) {
                data.putExtra("state", "PBOC");
                data.putExtra("code", ret);
            } else if (ret == -9) {
                LogUtil.si(getClass(), "外卡，请刷卡支付");
                LogUtil.si(getClass(), "External card,please pay by credit card");
                data.putExtra("state", "PBOC");
                data.putExtra("code", 1001);
            } else {
                data.putExtra("state", "PBOC");
                data.putExtra("code", ret);
            }
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
            // After reporting the error, the card is ejected and the contactless field closed.
            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
        } else {
            if (mApp.mCurrTran.getType() == 280
                    || mApp.mCurrTran.getType() == 281) {
                mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
                mApp.mCurrTran.setQpbocRet(ret);

                int value = mApp.mCurrTran.getQpbocStep();
                getHandler().sendEmptyMessage(value);
                return;
            }
            ret = mPosEmv.QPbocTerminalProcess();
            LogUtil.si(getClass(), "DoQpbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));
            LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>  iret : " + ret);
            try {
                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ret != -70008) {
                mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
                mApp.mCurrTran.setQpbocRet(ret);
                int value = mApp.mCurrTran.getQpbocStep();
                getHandler().sendEmptyMessage(value);
                return;
            }

            ret = mPosEmv.QPbocTrans();
            LogUtil.si(getClass(), "QPbocTrans   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));
            LogUtil.si(getClass(), "QPbocTrans() >>>>>  iret : " + ret);
            try {
                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (ret != 1) {
                LogUtil.si(getClass(), "QPbocTrans() >>>>>  Msg.AC_TC");
                mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
                mApp.mCurrTran.setQpbocRet(ret);
                int value = mApp.mCurrTran.getQpbocStep();
                getHandler().sendEmptyMessage(value);
                return;
            }

            LogUtil.si(getClass(), "准备终端认证QPbocDoCvm");
            LogUtil.si(getClass(), "Prepare the terminal to certify QPbocDoCvm");

            // An exception from QPbocDoCvm ends the flow with onError code 170 and IcResultRsp -9;
            // this catch does not eject the card.
            try {
                mPosEmv.QPbocDoCvm();
            } catch (Exception e) {
                LogUtil.si(getClass(), "QPbocDoCvm() >>>>>  出错");
                LogUtil.si(getClass(), "QPbocDoCvm() >>>>>  error");
                mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
                mApp.mCurrTran.setIcResultRsp(-9);
                Intent data = new Intent();
                data.putExtra("state", "PBOC");
                data.putExtra("code", 170);
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                return;
            }

            ret = mPosEmv.QPbocReadRecordData();
            LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>  iret : " + ret);
            try {
                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Nonzero results: 80 and 81 become -2 and -3 and are stored with step 0, the codes
            // that handleMessage case 0 turns into contact or magnetic fallback, but no message is
            // posted here. -70004 is reported as a blacklisted card, and any value other than -33
            // is reported as a transaction failure; both close the card and return.
            if (ret != 0) {
                if (ret == 80) {
                    ret = -2;
                } else if (ret == 81) {
                    ret = -3;
                } else if (ret == -70004) {
                    ld.setBeep(true, 1500, 500);
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ld.setBeep(true, 1500, 500);
                    mApp.mCurrTran.setIcResult("The card was blacklisted");
                    mApp.mCurrTran.setIcResultRsp(-1);

                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", ret);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);

                    SpFunctions ms = new SpFunctions();
                    ms.IccEject();
                    ms.PiccClose();
                    return;
                } else if (ret == -33) {
                    LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>闪卡错误返回");
                    LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>Flashcard error returned");
                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", ret);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                } else {

                    mApp.mCurrTran.setIcResult("Transaction failure");
                    mApp.mCurrTran.setIcResultRsp(-1);

                    ld.setBeep(true, 1500, 500);

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ld.setBeep(true, 1500, 500);
                    SpFunctions ms = new SpFunctions();
                    ms.IccEject();
                    ms.PiccClose();
                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", ret);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                    return;
                }
                mApp.mCurrTran.setQpbocRet(ret);
                mApp.mCurrTran.setQpbocStep(0);

                SpFunctions ms = new SpFunctions();
                ms.IccEject();
                ms.PiccClose();
                return;
            }
            // When the card supplies tag 0x9F74, the exception-file check is switched on in the
            // terminal info before EmvCheckException runs. -70004 from that check ends the flow as
            // a blacklisted card; any other result continues.
            byte[] ts = mPosEmv.EmvGetTlvData((short) 0x9F74);
            if (ts != null) {
                PosTermInfo t = mPosEmv.EmvGetTermInfo();
                t.bExceptionFile = 1;
                mPosEmv.EmvSetTermInfo(t);

                ret = mPosEmv.EmvCheckException();
                if (ret == -70004) {
                    ld.setBeep(true, 1500, 500);

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ld.setBeep(true, 1500, 500);
                    mApp.mCurrTran.setIcResult("The card was blacklisted");
                    mApp.mCurrTran.setIcResultRsp(-1);
                    SpFunctions ms = new SpFunctions();
                    ms.IccEject();
                    ms.PiccClose();
                    Intent data = new Intent();
                    data.putExtra("state", "PBOC");
                    data.putExtra("code", ret);

                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                    return;
                }
            }

            // One beep marks the end of card reading. A nonzero FDDA result is reported as
            // transaction result 64261 with no extras, and the card is not ejected on that path.
            ld.setBeep(true, 1500, 500);
            ret = mPosEmv.QPbocFdda();
            LogUtil.si(getClass(), "QPbocFdda() >>>>>  iret : " + ret);
            try {
                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret != 0) {
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 64261, null);
                return;
            }

            // LED 112 is switched off 750 ms later on the main looper.
            lcdHandler.postDelayed(runnable, 750);

            long balance = mPosEmv.QPbocGetAvailableOffSpdAmt();

            LogUtil.si(getClass(), "QPbocGetAvailableOffSpdAmt() >>>>>  " + balance);

            // Tag 0x9F74 marks the transaction as electronic-cash business, which decides which of
            // the two tag sets setF55_BILL packs.
            byte[] bytes = mPosEmv.EmvGetTlvData((short) 0x9F74);
            if (bytes != null) {
                mApp.mCurrTran.setbEcBusiness(true);
            } else {
                mApp.mCurrTran.setbEcBusiness(false);
            }

            // When a tag is missing, the stored card number or sequence number is cleared to null
            // rather than left from an earlier transaction.
            bytes = mPosEmv.EmvGetTlvData(0x5A);
            if (bytes != null) {
                String cardNO = AppUtil.removeTailF(BCDHelper.bcdToString(bytes, 0, bytes.length));
                mApp.mCurrTran.setCardNumber(cardNO);
            } else {
                mApp.mCurrTran.setCardNumber(null);
            }

            bytes = mPosEmv.EmvGetTlvData(0x5F34);
            if (bytes != null) {
                LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
                mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(bytes, 0, bytes.length));
            } else {
                mApp.mCurrTran.setCardSeqNo(null);
            }

            bytes = mPosEmv.EmvGetTlvData(0x5F24);
            if (bytes != null) {
                LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
            }

            // The scheme code defaults to CUP only when nothing earlier has set one.
            if (mApp.mCurrTran.getCreditCode() == null) {
                mApp.mCurrTran.setCreditCode("CUP");
            }
            mApp.mCurrTran.setQpbocRet(0);
            mApp.mCurrTran.setIcResult("Trade success");
            mApp.mCurrTran.setIcResultRsp(0);

            // Each tag is optional, and a missing one leaves its extra null. The labels 0x50 and
            // 0xFF21 are decoded as GBK text; the other tags become hex digit strings.
            String tvr = null;
            bytes = mPosEmv.EmvGetTlvData(0x0095);
            if (bytes != null) {
                tvr = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String tsi = null;
            bytes = mPosEmv.EmvGetTlvData(0x009B);
            if (bytes != null) {
                tsi = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String TC = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F26);
            if (bytes != null) {
                TC = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String AID = null;
            bytes = mPosEmv.EmvGetTlvData(0x0084);
            if (bytes != null) {
                AID = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String ATC = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F36);
            if (bytes != null) {
                ATC = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String APP_LABEL = null;
            bytes = mPosEmv.EmvGetTlvData(0x0050);
            if (bytes != null) {
                try {
                    APP_LABEL = new String(bytes, "GBK");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
            String APN = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0xFF21);
            if (bytes != null) {
                try {
                    APN = new String(bytes, "GBK");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
            String IAD = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F10);
            if (bytes != null) {
                IAD = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String AIP = null;
            bytes = mPosEmv.EmvGetTlvData(0x0082);
            if (bytes != null) {
                AIP = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String CSN = null;
            bytes = mPosEmv.EmvGetTlvData(0x5F34);
            if (bytes != null) {
                CSN = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String UpNum = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F37);
            if (bytes != null) {
                UpNum = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String CVMR = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F34);
            if (bytes != null) {
                CVMR = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }
            String TermCap = null;
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F33);
            if (bytes != null) {
                TermCap = BCDHelper.bcdToString(bytes, 0, bytes.length);
            }

            Intent extra = new Intent();
            extra.putExtra("TC", TC);
            extra.putExtra("TVR", tvr);
            extra.putExtra("AID", AID);
            extra.putExtra("ATC", ATC);
            extra.putExtra("TSI", tsi);
            extra.putExtra("APP_LABEL", APP_LABEL); // 应用标签
            extra.putExtra("APN", APN);
            extra.putExtra("IAD", IAD);
            extra.putExtra("AIP", AIP);
            extra.putExtra("CSN", CSN);
            extra.putExtra("Unpr Num", UpNum);
            extra.putExtra("CVMR", CVMR);
            extra.putExtra("Term Cap", TermCap);
            LogUtil.si(getClass(), "TC" + TC);
            LogUtil.si(getClass(), "TVR" + tvr);
            LogUtil.si(getClass(), "AID" + AID);
            LogUtil.si(getClass(), "ATC" + ATC);
            LogUtil.si(getClass(), "TSI" + tsi);
            LogUtil.si(getClass(), "APP_LABEL" + APP_LABEL);
            LogUtil.si(getClass(), "APN" + APN);
            LogUtil.si(getClass(), "IAD" + IAD);
            LogUtil.si(getClass(), "AIP" + AIP);
            LogUtil.si(getClass(), "CSN" + CSN);
            LogUtil.si(getClass(), "Unpr Num" + UpNum);
            LogUtil.si(getClass(), "CVMR" + CVMR);
            LogUtil.si(getClass(), "Term Cap" + TermCap);
            // field55 is read right after this call. For a type outside setF55_BILL's list it
            // returns -1 without building anything, and field55 keeps whatever it held before.
            setF55_BILL();
            OutputPBOCResult result = new OutputPBOCResult(extra);
            LogUtil.si(getClass(), "电子现金交易成功");
            LogUtil.si(getClass(), "Electronic cash transactions are successful");
            // On this offline success path, the packed field 55 travels in the script-data slot,
            // and 513 carries the result to the callback.
            result.setScriptData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
            result.setResult(0);
            LogUtil.si(getClass(), "setResult(0)");
            // As in doAfterOnlineProcess, exactly 8 bytes of tag 0x9F26 form the TC data.
            result.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData((short) 0x9F26), 0, 8));
            byte[] reverse55 = setReverseF55();
            byte[] ascii = new byte[reverse55.length * 2];
            BCDASCII.fromBCDToASCII(reverse55, 0, ascii, 0, ascii.length, true);
            result.setReversalData(new String(ascii, 0, ascii.length));
            LogUtil.si(getClass(), "setReversalData");
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 513, result.getIntent());
        }

    }

    /**
     * Same kernel sequence as the no-argument flow, but it reports almost nothing through
     * callbacks. Results are left in mCurrTran as qpbocStep and qpbocRet, or as IcResult text, and
     * only a CVM exception raises onError. gpo is not assigned here, so selection uses the value
     * left by the previous run.
     */
    public void DoQPbocFlowWithoutHandler(Activity act) {

        PosAccessoryManager ld = PosAccessoryManager.getDefault();
        int ret = 0;
        byte[] bytes = null;
        readlog = 0;
        if (mApp.mCurrTran.getType() == 280 || mApp.mCurrTran.getType() == 281) {
            if (mPosEmv == null) {
                mPosEmv = PosEmvCoreManager.getDefault();
                mPosEmv.EmvEnvInit();
            }
            DoPreProc("0");
            if (mApp.mCurrTran.getType() == 281) {
                readlog = 1;
                iLogIndex = 0;
            }

        }

        ret = DoQpbocTrans();
        LogUtil.si(getClass(), "DoQpbocTrans() >>>>>  iret : " + ret);
        if (ret != 0) {

            // -4, a list or select failure, is stored without changing the step or closing the
            // card. Every other error stores step 0 and closes the card.
            if (ret == -4) {
                mApp.mCurrTran.setQpbocRet(-4);
                return;
            }
            mApp.mCurrTran.setQpbocRet(ret);
            mApp.mCurrTran.setQpbocStep(0);
            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
            return;
        }
        if (mApp.mCurrTran.getType() == 280
                || mApp.mCurrTran.getType() == 281) {
            mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
            mApp.mCurrTran.setQpbocRet(ret);
            return;
        }
        ret = mPosEmv.QPbocTerminalProcess();
        LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>  iret : " + ret);

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != -70008) {
            mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
            mApp.mCurrTran.setQpbocRet(ret);
            return;
        }
        ret = mPosEmv.QPbocTrans();
        LogUtil.si(getClass(), "QPbocTrans() >>>>>  iret : " + ret);

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != 1) {
            mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
            mApp.mCurrTran.setQpbocRet(ret);
            return;
        }
        try {
            mPosEmv.QPbocDoCvm();
        } catch (Exception e) {
            mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
            mApp.mCurrTran.setIcResultRsp(-9);
            Intent data = new Intent();
            data.putExtra("state", "PBOC");
            data.putExtra("code", 170);

            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
            return;
        }
        ret = mPosEmv.QPbocReadRecordData();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 80 and 81 become -2 and -3 and are stored with step 0. -70004 and every other error only
        // set IcResult text, beep and close the card, leaving qpbocRet and qpbocStep as they were
        // before this call.
        if (ret != 0) {
            if (ret == 80) {
                ret = -2;
            } else if (ret == 81) {
                ret = -3;
            } else if (ret == -70004) {
                ld.setBeep(true, 1500, 500);

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ld.setBeep(true, 1500, 500);
                mApp.mCurrTran.setIcResult("The card was blacklisted");
                mApp.mCurrTran.setIcResultRsp(-1);
                SpFunctions ms = new SpFunctions();
                ms.IccEject();
                ms.PiccClose();
                return;
            } else {
                mApp.mCurrTran.setIcResult("Transaction failure");
                mApp.mCurrTran.setIcResultRsp(-1);
                ld.setBeep(true, 1500, 500);

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ld.setBeep(true, 1500, 500);
                SpFunctions ms = new SpFunctions();
                ms.IccEject();
                ms.PiccClose();
                return;
            }
            mApp.mCurrTran.setQpbocRet(ret);
            mApp.mCurrTran.setQpbocStep(0);
            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
            return;
        }

        // Same exception-file check as the no-argument flow; a blacklisted result sets IcResult
        // and closes the card without any callback.
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F74);
        if (bytes != null) {
            PosTermInfo t = mPosEmv.EmvGetTermInfo();
            t.bExceptionFile = 1;
            mPosEmv.EmvSetTermInfo(t);

            ret = mPosEmv.EmvCheckException();
            if (ret == -70004) {
                ld.setBeep(true, 1500, 500);

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ld.setBeep(true, 1500, 500);
                mApp.mCurrTran.setIcResult("The card was blacklisted");
                mApp.mCurrTran.setIcResultRsp(-1);
                SpFunctions ms = new SpFunctions();
                ms.IccEject();
                ms.PiccClose();
                return;
            }
        }

        ld.setBeep(true, 1500, 500);
        ret = mPosEmv.QPbocFdda();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != 0) {
            lcdHandler.postDelayed(runnable, 750);
            mApp.mCurrTran.setQpbocStep(TODOFDDA);
            mApp.mCurrTran.setQpbocRet(ret);
            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
            return;
        }

        lcdHandler.postDelayed(runnable, 750);

        mPosEmv.QPbocGetAvailableOffSpdAmt();

        bytes = mPosEmv.EmvGetTlvData((short) 0x9F74);
        if (bytes != null) {
            mApp.mCurrTran.setbEcBusiness(true);
        } else {
            mApp.mCurrTran.setbEcBusiness(false);

        }


        bytes = mPosEmv.EmvGetTlvData(0x5A);
        if (bytes != null) {
            String cardNO = AppUtil.removeTailF(BCDHelper.bcdToString(bytes, 0, bytes.length));

            mApp.mCurrTran.setCardNumber(cardNO);
        } else {
            mApp.mCurrTran.setCardNumber(null);
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F34);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
            mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(bytes, 0, bytes.length));
        } else {
            mApp.mCurrTran.setCardSeqNo(null);
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F24);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
        }

        if (mApp.mCurrTran.getCreditCode() == null) {
            mApp.mCurrTran.setCreditCode("CUP");
        }

        // Type 283 stores step TOREADYTOONLINE with return 0, and that handler case builds the
        // online request data. Other types are recorded as a successful trade. Both close the
        // card.
        if (mApp.mCurrTran.getType() == 283) {
            mApp.mCurrTran.setQpbocStep(TOREADYTOONLINE);
            mApp.mCurrTran.setQpbocRet(0);

            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
            return;
        } else {
            mApp.mCurrTran.setQpbocRet(0);
            mApp.mCurrTran.setIcResult("Trade success");
            mApp.mCurrTran.setIcResultRsp(0);

            SpFunctions ms = new SpFunctions();
            ms.IccEject();
            ms.PiccClose();
        }

    }

    /**
     * Reads card data only: it returns 0 on success or a negative code, and fills
     * outputCardInfoData and the current transaction with PAN, track 2, sequence number and
     * expiry. It always preprocesses with amount 0. Terminal processing other than -70008, or
     * QPbocTrans returning -70001 or -9, gives -1. The QPbocReadPanByReadRecord return is only
     * passed to setLastErrCode before the tags are read.
     */
    public int DoQPbocSimpleFlow() {
        outputCardInfoData = new OutputCardInfoData(new Intent());
        readlog = 0;
        DoPreProc("0");
        if (mApp.mCurrTran.getType() == 280
                || mApp.mCurrTran.getType() == 281) {
            LogUtil.si(getClass(), "简易流程查询余额或者明细");
            LogUtil.si(getClass(), "Simple process query balance or detail");
            gpo = false;
            if (mPosEmv == null) {
                mPosEmv = PosEmvCoreManager.getDefault();
                mPosEmv.EmvEnvInit();
            }
            DoPreProc("0");
            if (mApp.mCurrTran.getType() == 281) {
                readlog = 1;
                iLogIndex = 0;
            }
        } else {
            gpo = true;
        }

        int ret = DoQpbocTrans();
        if (ret != 0) {
            return ret;
        }
        if (mApp.mCurrTran.getType() == 280
                || mApp.mCurrTran.getType() == 281) {
            mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
            mApp.mCurrTran.setQpbocRet(ret);
            int value = mApp.mCurrTran.getQpbocStep();
            getHandler().sendEmptyMessage(value);
            return 0;
        }
        ret = mPosEmv.QPbocTerminalProcess();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != -70008) {
            return -1;
        }
        ret = mPosEmv.QPbocTrans();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the full flow, every QPbocTrans result other than -70001 and -9, including 0 and
        // 2, goes on to reading the PAN.
        if (ret == -70001 || ret == -9) {
            return -1;
        }
        ret = mPosEmv.QPbocReadPanByReadRecord();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = mPosEmv.EmvGetTlvData(0x5A);
        if (bytes != null) {
            String cardNO = AppUtil.removeTailF(BCDHelper.bcdToString(bytes, 0, bytes.length));
            mApp.mCurrTran.setCardNumber(cardNO);
            outputCardInfoData.setPAN(cardNO);
            outputCardInfoData.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNO, true));
        }

        // Track 2 is read after 0x5A, so when both are present the digits before the D separator
        // replace the number from 0x5A; for example 1234567890123456D2512101 gives
        // 1234567890123456. outputCardInfoData keeps the PAN it took from 0x5A.
        bytes = mPosEmv.EmvGetTlvData(0x57);
        if (bytes != null) {
            String track2 = BCDHelper.bcdToString(bytes, 0, bytes.length);
            outputCardInfoData.setTrack(BCDHelper.bcdToString(bytes, 0, bytes.length));
            String cardNO = track2.substring(0, track2.indexOf("D"));
            mApp.mCurrTran.setCardNumber(cardNO);
        } else {
            mApp.mCurrTran.setCardNumber(null);
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F34);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
            mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(bytes, 0, bytes.length));
            outputCardInfoData.setCardSN(BCDHelper.bcdToString(bytes, 0, bytes.length));
        } else {
            mApp.mCurrTran.setCardSeqNo(null);
            outputCardInfoData.setCardSN(null);
        }

        if (mApp.mCurrTran.getCreditCode() == null) {
            mApp.mCurrTran.setCreditCode("CUP");
        }

        // Expiry from tag 0x5F24 goes only to outputCardInfoData; the transaction record does not
        // keep it.
        bytes = mPosEmv.EmvGetTlvData(0x5F24);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
            outputCardInfoData.setExpiredDate(BCDHelper.bcdToString(bytes, 0, bytes.length));
        }
        return 0;
    }

    /**
     * Card-data variant with no query branch and no outputCardInfoData. It follows the same kernel
     * steps and -1 rules as DoQPbocSimpleFlow() and writes results only to the current
     * transaction. gpo is not assigned, so selection follows whatever the previous run left.
     */
    public int DoQPbocSimpleFlow(Activity act) {
        readlog = 0;
        DoPreProc("0");
        int ret = DoQpbocTrans();
        if (ret != 0) {
            return ret;
        }
        ret = mPosEmv.QPbocTerminalProcess();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != -70008) {
            return -1;
        }
        ret = mPosEmv.QPbocTrans();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == -70001 || ret == -9) {
            return -1;
        }
        ret = mPosEmv.QPbocReadPanByReadRecord();
        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = mPosEmv.EmvGetTlvData(0x5A);
        if (bytes != null) {
            String cardNO = AppUtil.removeTailF(BCDHelper.bcdToString(bytes, 0, bytes.length));
            mApp.mCurrTran.setCardNumber(cardNO);
        }

        bytes = mPosEmv.EmvGetTlvData(0x57);
        if (bytes != null) {
            String track2 = BCDHelper.bcdToString(bytes, 0, bytes.length);
            String cardNO = track2.substring(0, track2.indexOf("D"));
            mApp.mCurrTran.setCardNumber(cardNO);
        } else {
            mApp.mCurrTran.setCardNumber(null);
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F34);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
            mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(bytes, 0, bytes.length));
        } else {
            mApp.mCurrTran.setCardSeqNo(null);
        }

        if (mApp.mCurrTran.getCreditCode() == null) {
            mApp.mCurrTran.setCreditCode("CUP");
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F24);
        if (bytes != null) {
            LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
        }
        return 0;
    }

    /**
     * Prepares the kernel for a new contactless transaction: channel 4, the terminal function, the
     * transaction attributes for type 258, the transaction type in the terminal info, capability
     * bits and merchant name in the terminal parameters, and finally the amount. It returns -1
     * only when EmvPreProc fails. The terminal-info and parameter writes run only when
     * Property.ifEmvParamSetBySdk is set, but the attribute and function changes are always
     * written.
     */
    public int DoPreProc(String strAmt) {
        LogUtil.si(getClass(), "DoPreProc>>>>>>  strAmt :" + strAmt);

        PosTermInfo t;
        mPosEmv.EmvSetTransChannel(4);
        // Resetting here gives each preprocessing pass a fresh retry count.
        reTryTime = 0;
        // Terminal function 4 with ifQSupport, 6 without; type 258 with EC support replaces this
        // with 5 below.
        if (GlobalTransData.getInstance().ifQSupport) {
            mPosEmv.EmvSetTermFunc(4);
        } else {
            mPosEmv.EmvSetTermFunc(6);
        }
        LogUtil.si(getClass(), "mApp.mCurrTran.getType() = " + mApp.mCurrTran.getType());
        if (mApp.mCurrTran.getType() == 258) {
            if (mApp.mCurrTran.isbSupportEc()) {
                LogUtil.si(getClass(), "不强制联机");
                LogUtil.si(getClass(), "Unforced online");
                // Clears only the top bit of attribute byte 1; for example 0xC0 becomes 0x40.
                byte[] btmp = mPosEmv.QPbocGetTerminalTransAttr();
                btmp[1] &= (byte) 0x7f;
                mPosEmv.QPbocSetTerminalTransAttr(btmp);
                mPosEmv.EmvSetTermFunc(5);
            } else {
                LogUtil.si(getClass(), "强制联机");
                LogUtil.si(getClass(), "Mandatory online");
                LogUtil.si(getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));
                mApp.mCurrTran.setType(258);
                // ORs 0x36 into byte 0 and 0x80 into byte 1, so 0x20 and 0x00 become 0x36 and 0x80
                // while the other set bits stay.
                byte[] btmp=mPosEmv.QPbocGetTerminalTransAttr();
                btmp[0]|=(byte)0x36;  //此处强制属于联机设置
                btmp[1]|=(byte)0x80;
                mPosEmv.QPbocSetTerminalTransAttr(btmp);
            }
        }
        t = mPosEmv.EmvGetTermInfo();
        // Set on the fetched copy every time, but written back only when the SDK may set EMV
        // parameters.
        t.bTransType = 2;
        if(Property.getInstance().ifEmvParamSetBySdk)
            mPosEmv.EmvSetTermInfo(t);
        PosEmvParam p = mPosEmv.EmvGetTermPara();
        // Without EC support, bit 0x40 of ExCapability[3] is set and Capability[1] is forced to
        // 0xE9. 0xE9 already contains bit 0x20, so the value is 0xE9 after the OR as well.
        if (!mApp.mCurrTran.isbSupportEc()) {
            p.ExCapability[3] |= (byte) 0x40;
            p.Capability[1] = (byte) 0xe9;
            p.Capability[1] |= (byte) 0x20;

        }
        // The name is encoded as GB2312 into MerchName after that buffer is zero-filled. The
        // encoded bytes must fit the buffer: arraycopy throws IndexOutOfBoundsException otherwise,
        // and only UnsupportedEncodingException is caught here.
        String name = mApp.mTerm.getMerchantName();
        try {
            byte[] merName = name.getBytes("gb2312");

            Arrays.fill(p.MerchName, (byte) 0);


            System.arraycopy(merName, 0, p.MerchName, 0, merName.length);
            LogUtil.si(getClass(), "设置商户信息  name:" + name);
            LogUtil.si(getClass(), "Setting up merchant information  name:" + name);

            if(Property.getInstance().ifEmvParamSetBySdk)
                mPosEmv.EmvSetTermPara(p);
            LogUtil.si(getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
            LogUtil.si(getClass(), "Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The same amount string goes to EmvInputAmt and EmvPreProc; the flows pass "0" for
        // queries and card reads.
        mPosEmv.EmvInputAmt(strAmt, null);

        if ((mPosEmv.EmvPreProc(strAmt)) != 0) {
            LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) 失败");
            LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) fail");
            return -1;
        }
        LogUtil.si(getClass(), "mPosEmv.QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));

        return 0;
    }

    /**
     * Builds the candidate list, checks it with doAppSel, then selects an application and maps
     * kernel codes to a small set that the flows and case 0 of the handler use. 0 is success; -2
     * and -3 stand for kernel 80 and 81; -5, -6 and -7 for select results -70022, -70004 and
     * -70001; -9 for no A000000333 candidate or a select exception; -4 for any other failure.
     * -70001 from list creation is passed through unchanged.
     */
    public int DoQpbocTrans() {
        int iret = 0;
        LogUtil.si(getClass(), "DoQpbocTrans>>>>>");
        iret = mPosEmv.EmvCreateAppList(readlog);
        LogUtil.si(getClass(), "EmvCreateAppList[ret]: " + iret);

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned unmapped so DoQPbocFlowWithoutHandler() can recognise it and retry once with
        // the other terminal function.
        if (iret == -70001) {
            return -70001;
        }

        if (iret != 0) {
            switch (iret) {
                case 80:
                    return -2;
                case 81:
                    return -3;
                default:
                    return -4;
            }
        }

        // doAppSel returns -1 for an empty list and -9 when no candidate matches; a null ready
        // list counts as success.
        switch (doAppSel()) {
            case -1:
                LogUtil.se(getClass(), "选择应用出错");
                LogUtil.se(getClass(), "Choose application error");
                return -4;
            case -9:
                LogUtil.se(getClass(), "外卡");
                LogUtil.se(getClass(), "External card");
                return -9;
            default:
                break;
        }

        LogUtil.si(getClass(), "goto EmvSelect App");
        LogUtil.si(getClass(), "EmvCreateAppList   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));

        // Three select paths: readlog 1 uses the log-reading select; otherwise gpo chooses between
        // select without GPO for queries and the normal select.
        try {
            if (readlog == 0) {
                if (!gpo) {
                    LogUtil.si(getClass(), "无读取log无GPO选择应用");
                    LogUtil.si(getClass(), "No GPO selection application for unread log");
                    iret = mPosEmv.PiccSelectAppNoGPO(0);
                } else {
                    LogUtil.si(getClass(), "无读取log有GPO选择应用");
                    LogUtil.si(getClass(), "No read log has GPO selection application");
                    iret = mPosEmv.EmvSelectApp(0, 0);
                }
            } else {
                LogUtil.si(getClass(), "有读取log有GPO选择应用");
                LogUtil.si(getClass(), "There is read log with GPO selection application");
                iret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
            }

        } catch (Exception e) {
            // A select exception is reported at once as onError code -70013, and the method then
            // returns -9, so the no-argument flow also reports a second error with code 1001.
            Intent data = new Intent();
            data.putExtra("state", "PBOC");
            data.putExtra("code", -70013);

            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
            return -9;
        }

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.si(getClass(), "EmvSelectApp   QPbocGetTerminalTransAttr() " + BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),mPosEmv.QPbocGetTerminalTransAttr().length));
        LogUtil.si(getClass(), "EmvSelect App[ret]:" + iret);

        // Tag 0x9F68 is read only for the log, from the external card reader when Property says
        // one exists and from comService otherwise; any exception here is printed and ignored.
        try {
            byte[] buf = null;
            if(Property.getInstance().isCardReaderExist()){
                buf = comService.getInstance().cardReader.EmvGetDataPicc(0x9F68);
            }else{
                buf = comService.getInstance().EmvGetData(0x9F68);
            } if (buf != null) {
                LogUtil.si(getClass(), "[9f68]:" + BCDHelper.hex2DebugHexString(buf, buf.length));
            } else {
                LogUtil.se(getClass(), "[9f68]:null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These mappings are checked in order on the select return; 0 is the only value that
        // reaches the final return 0.
        if (iret == 80) {
            return -2;
        } else if (iret == 81) {
            return -3;
        } else if (iret == -70022) {
            return -5;
        } else if (iret == -70004) {
            return -6;
        } else if (iret == -70001) {
            return -7;
        } else if (iret != 0) {
            return -4;
        }
        return 0;
    }

    /**
     * Gives callers the main-looper state machine, so they can post step codes such as the one
     * stored in qpbocStep.
     */
    public Handler getHandler() {
        return QpbocGo;
    }

    /**
     * Checks the kernel's candidate list without choosing from it. It returns -1 when the list is
     * empty (and sets IcResult text), 0 when the ready list is null or any entry matches, and -9
     * when entries exist but none matches.
     */
    public int doAppSel() {
        int appnum;
        appnum = mPosEmv.EmvGetAppListNum();

        LogUtil.si(getClass(), "appnum = " + appnum);
        if (appnum == 0) {
            LogUtil.si(getClass(), "no app in Applist");
            mApp.mCurrTran.setIcResult("The application list does not exist");
            return -1;
        }
        PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
        if (list == null) {
            return 0;
        }
        LogUtil.si(getClass(), "EMV_APPLIST-------1");

        int sel = -1;
        String strAid;
        for (int i = 0; i < list.length; i++) {
            // Compares the first 5 AID bytes as hex digits; an AID beginning A0 00 00 03 33 gives
            // A000000333 and matches. The last matching index is kept, but only whether one
            // matched changes the result.
            strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);
            LogUtil.si(getClass(), "strAid = " + strAid);
            if ("A000000333".equals(strAid)) {
                LogUtil.si(getClass(), "EMV_APPLIST(i = " + i + ")");
                sel = i;
            }
        }

        if (sel == -1) {
            LogUtil.si(getClass(), "外卡");
            LogUtil.si(getClass(), "External card");
            return -9;
        }

        return 0;
    }

    /**
     * Replaces the static transaction context for every later call, through any reference to this
     * singleton.
     */
    public void setPosApplication(GlobalTransData mApp) {
        QPbocActivity.mApp = mApp;
    }

    /**
     * State machine on the main looper: each message code runs one step and usually posts the
     * next, reading and writing the pending result in mCurrTran. All messages run on that one
     * looper thread, so a value written just after sendEmptyMessage is in place before the posted
     * message is handled. An exception in any step is reported as onError code 170 and ends the
     * chain.
     */
    private Handler QpbocGo = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            int iret = 0;
            PosAccessoryManager ld = PosAccessoryManager.getDefault();
            try {
                switch (msg.what) {
                    // Acts on the mapped DoQpbocTrans result in qpbocRet: -2 goes to contact, -3
                    // to magnetic stripe, -5 depends on the AID, -6 is a blacklisted card, any
                    // other nonzero value ends with a request to use another interface, and 0 does
                    // nothing more.
                    case 0:
                        int ret = mApp.mCurrTran.getQpbocRet();
                        if (ret == -2) {
                            QpbocGo.sendEmptyMessage(TODOICCTRANS);
                            return;
                        } else if (ret == -3) {
                            QpbocGo.sendEmptyMessage(TODOMAGTRANS);
                            return;
                        } else if (ret == -5) {

                            // Exactly 8 bytes of the 0x4F AID are compared. A000000333010106 ends
                            // as underbalance; any other AID goes on as an online transaction,
                            // return 2, with an online PIN.
                            String AID = BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x4F), 0, 8);

                            if ("A000000333010106".equals(AID)) {
                                mApp.mCurrTran.setIcResult("underbalance");
                                mApp.mCurrTran.setIcResultRsp(-1);
                                QpbocGo.sendEmptyMessage(BEGINTEST);
                            } else {
                                QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
                                // Setting the return after posting is safe because the message
                                // runs later on this same thread.
                                mApp.mCurrTran.setQpbocRet(2);
                                bNeedOnlinePin = true;

                            }
                            return;
                        } else if (ret == -6) {
                            mApp.mCurrTran.setIcResult("The card was blacklisted");
                            mApp.mCurrTran.setIcResultRsp(-1);
                            QpbocGo.sendEmptyMessage(BEGINTEST);
                            return;
                        } else if (ret != 0) {
                            mApp.mCurrTran.setIcResult("Please select other interfaces");
                            mApp.mCurrTran.setIcResultRsp(-1);
                            QpbocGo.sendEmptyMessage(BEGINTEST);
                            return;
                        }
                        break;
                    case TODOQPBOCTRANS:
                        LogUtil.si(getClass(), "TODOQPBOCTRANS");
                        // Queries ignore the return and go to the balance or detail reader.
                        ret = mApp.mCurrTran.getQpbocRet();
                        if (mApp.mCurrTran.getType() == 280) {
                            QpbocGo.sendEmptyMessage(TOQUERYBALANCE);
                            return;
                        } else if (mApp.mCurrTran.getType() == 281) {
                            QpbocGo.sendEmptyMessage(TOQUERYBUSIDETAIL);
                            return;
                        }

                        // The return here is QPbocTrans's value as stored by a flow, or 2 set by
                        // case 0: 0 is a rejection, 1 continues offline, 2 prepares online, and
                        // other values fall back or change channel.
                        switch (ret) {
                            case 0:
                                mPosEmv.EmvDevRelease();
                                LogUtil.si(getClass(), "trans denil");
                                // The amount is only logged. BEGINTEST later reports 514, because
                                // IcResult is exactly "Transaction rejection".
                                long balance = mPosEmv.QPbocGetAvailableOffSpdAmt();
                                if (balance != -1) {
                                    LogUtil.si(QPbocActivity.class, "可用脱机消余额: " + balance);
                                }
                                LogUtil.si(QPbocActivity.class, "The unbalance can be used offline: " + balance);
                                mApp.mCurrTran.setIcResult("Transaction rejection");
                                mApp.mCurrTran.setIcResultRsp(-1);

                                QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 10);
                                break;
                            case 1:
                                LogUtil.si(getClass(), "AC_TC");
                                mPosEmv.QPbocDoCvm();
                                ret = mPosEmv.QPbocReadRecordData();
                                mPosEmv.EmvDevRelease();

                                LogUtil.si(getClass(), "QPbocReadRecordData return :" + ret);
                                try {
                                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (ret == 80) {
                                    QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, 10);

                                } else if (ret == 81) {
                                    QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, 10);

                                } else {
                                    if (ret == 0) {
                                        ld.setBeep(true, 1500, 500);

                                        LogUtil.si(getClass(), "请移卡 TC");
                                        LogUtil.si(getClass(), "Please move the card TC");
                                        QpbocGo.sendEmptyMessageDelayed(TODOFDDA, 10);
                                    } else {
                                        mApp.mCurrTran.setIcResult("Transaction failure");
                                        mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString("交易失败", "Transaction failure"));

                                        mApp.mCurrTran.setIcResultRsp(-1);
                                        QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 10);

                                    }
                                }

                                break;
                            case 2:
                                LogUtil.si(getClass(), "请移卡 ARQC");
                                LogUtil.si(getClass(), "Please move the card ARQC");
                                // setF55_BILL runs first so that field55 is current for set55Field
                                // and setKernelData below.
                                setF55_BILL();

                                byte[] bytes = mPosEmv.EmvGetTlvData(0x0095);
                                String strTVR = null;
                                if (bytes != null) {
                                    strTVR = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x009B);
                                String strTSI = null;
                                if (bytes != null) {
                                    strTSI = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x009F26);
                                String strTC = null;
                                if (bytes != null) {
                                    strTC = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x0084);
                                String strAID = null;
                                if (bytes != null) {
                                    strAID = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x009F36);
                                String strATC = null;
                                if (bytes != null) {
                                    strATC = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x0050);
                                String strAppName = null;
                                if (bytes != null) {
                                    try {
                                        strAppName = new String(bytes, "GBK");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x00FF21);
                                String strAppPFN = null;
                                if (bytes != null) {
                                    try {
                                        strAppPFN = new String(bytes, "GBK");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                    }

                                }

                                bytes = mPosEmv.EmvGetTlvData(0x00009F10);
                                String strPBOCinfo = null;
                                if (bytes != null) {
                                    strPBOCinfo = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x0082);
                                String strAppInterProfile = null;
                                if (bytes != null) {
                                    strAppInterProfile = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x005F34);
                                String strAppSeqNum = null;
                                if (bytes != null) {
                                    strAppSeqNum = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x0000009F37);
                                String strUnpredNum = null;
                                if (bytes != null) {
                                    strUnpredNum = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x00009F34);
                                String strCVM = null;
                                if (bytes != null) {
                                    strCVM = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                bytes = mPosEmv.EmvGetTlvData(0x00009F33);
                                String strTermCap = null;
                                if (bytes != null) {
                                    strTermCap = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                }

                                Intent extra = new Intent();
                                extra.putExtra("TC", strTC);
                                extra.putExtra("TVR", strTVR);
                                extra.putExtra("AID", strAID);
                                extra.putExtra("ATC", strATC);
                                extra.putExtra("TSI", strTSI);
                                LogUtil.si(getClass(), "APP_LABEL = " + strAppName);
                                extra.putExtra("APP_LABEL", strAppName); // 应用标签
                                extra.putExtra("APN", strAppPFN);
                                extra.putExtra("IAD", strPBOCinfo);
                                extra.putExtra("AIP", strAppInterProfile);
                                extra.putExtra("CSN", strAppSeqNum);
                                extra.putExtra("Unpr Num", strUnpredNum);
                                extra.putExtra("CVMR", strCVM);
                                extra.putExtra("Term Cap", strTermCap);
                                out = new OutputQPBOCResult(extra);
                                out.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
                                out.setKernelData(Arrays.copyOf(field55.content, field55.contentLen));
                                mApp.mCurrTran.setbEcBusiness(false);
                                bNeedOnlinePin = true;

                                // Tag 0x57 is turned from packed digits into ASCII text twice the
                                // byte count long; the PAN, track text and expiry are all derived
                                // from that text by DoCardInfoHelper.
                                bytes = mPosEmv.EmvGetTlvData(0x0057);
                                byte[] buf = BCDASCII.fromBCDToASCII(bytes, 0, bytes.length * 2, false);
                                if (buf != null) {
                                    LogUtil.si(getClass(), "0x57[strac2] length = " + buf.length);
                                    out.setPAN(DoCardInfoHelper.GetCardNumber(buf, buf.length));
                                    mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(buf, buf.length));
                                    out.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(buf, buf.length), true));

                                    String track = StringUtil.trimF(new String(buf));
                                    out.setTrack(track);

                                    out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(buf));

                                    String pan = out.getPAN();
                                    LogUtil.si(QPbocActivity.class, "pan = " + pan);
                                    String maskedPan = out.getMaskedPan();
                                    LogUtil.si(QPbocActivity.class, "maskedpan = " + maskedPan);
                                    String expiredDate = out.getExpiredDate();
                                    LogUtil.si(QPbocActivity.class, "expireddate = " + expiredDate);
                                } else {

                                    mApp.mCurrTran.setCardNumber(null);
                                }
                                bytes = mPosEmv.EmvGetTlvData(0x5F34);
                                if (bytes != null) {
                                    LogUtil.si(getClass(), "0x5F34[cardseqno]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                                    out.setCardSeqNum(BCDHelper.bcdToString(bytes, 0, bytes.length));
                                }
                                // On this path the result always carries CVM code 0x20.
                                byte bCvmResult = 0x20;

                                out.setCvmCode(bCvmResult);
                                PosAccessoryManager ldManager = PosAccessoryManager.getDefault();
                                ldManager.setBeep(true, Property.BeepFreq, Property.BeepTime);
                                // 64257 hands the online request to the callback; no further
                                // message is posted, so the next step comes from outside the
                                // handler.
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 64257, out.getIntent());
                                break;
                            default:
                                // 80 and 81 release the kernel before the fallback handlers take
                                // over. Every other value posts TOSELECTOTHERCHANNEL, which has no
                                // case of its own and so reaches the default branch.
                                switch (ret) {
                                    case 80:
                                        mPosEmv.EmvDevRelease();
                                        QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, 10);
                                        return;
                                    case 81:
                                        mPosEmv.EmvDevRelease();
                                        QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, 10);
                                        return;
                                    default:
                                        QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
                                        return;
                                }
                        }
                        break;
                    // Final step of most paths: releases the kernel and switches LED 240 off. A
                    // negative IcResultRsp sends 514 when IcResult is exactly "Transaction
                    // rejection" and 516 otherwise, with the last kernel error code, then beeps
                    // twice. With zero or positive IcResultRsp nothing is reported here.
                    case BEGINTEST:
                        mPosEmv.EmvDevRelease();
                        ld.setLed(240, false);
                        if (mApp.mCurrTran.getIcResultRsp() < 0) {
                            if (msg.arg1 == 0) { // not handed on yet (TOSENDFINALREQ sends arg1 1)
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult,
                                        "Transaction rejection".equals(mApp.mCurrTran.getIcResult()) ? 514 : 516,
                                        new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
                            }
                            ld.setBeep(true, 1500, 500);
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ld.setBeep(true, 1500, 500);
                        }
                        break;
                    // Needs respData from setRespData; the response code inside it decides the
                    // outcome. 00, 10, 11, A2, A4, A5 and A6 all count as 00 and give a 513 result
                    // with tags, TC, script and reversal data. 01 and any other code give 516.
                    // BEGINTEST follows with arg1 1, so it sends no second result.
                    case TOSENDFINALREQ:
                        LogUtil.si(getClass(), "TOSENDFINALREQ");
                        String strPosRspCode = null;
                        InputPBOCOnlineData tmpData = new InputPBOCOnlineData(respData);
                        strPosRspCode = tmpData.getResponseCode();
                        LogUtil.si(getClass(), "PosRspCode = " + strPosRspCode);
                        LogUtil.si(getClass(), "联机后处理---1");
                        LogUtil.si(getClass(), "Online post-processing---1");
                        if ("01".equals(strPosRspCode)) {
                            byte[] RSA_95 = mPosEmv.EmvGetTlvData(0x005A);
                            String strRSA95 = new String(RSA_95, 0, RSA_95.length);
                        } else {
                            if ("00".equals(strPosRspCode) || "10".equals(strPosRspCode) || "11".equals(strPosRspCode)) {
                                strPosRspCode = "00";
                            } else {
                                if ("A2".equals(strPosRspCode) || "A4".equals(strPosRspCode)
                                        || "A5".equals(strPosRspCode) || "A6".equals(strPosRspCode)) {
                                    strPosRspCode = "00";
                                }
                            }
                        }
                        // A failed read (-1) sets IcResultRsp to -1, so BEGINTEST beeps twice even
                        // after an approval, while arg1 1 stops it from reporting again.
                        long balance = mPosEmv.QPbocGetAvailableOffSpdAmt();
                        if (balance != -1) {

                            mApp.mCurrTran.setIcResult("Online post-processing:" + (((double) balance) / 100) + "yuan");
                            mApp.mCurrTran.setIcResultRsp(0);
                        } else {
                            mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
                            mApp.mCurrTran.setIcResultRsp(-1);
                        }
                        if ("00".equals(strPosRspCode)) {
                            byte[] bytes = mPosEmv.EmvGetTlvData(0x0095);
                            String strTVR = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData(0x009B);
                            String strTSI = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F26);
                            String strTC = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData(0x0084);
                            String strAID = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F36);
                            String strATC = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData(0x0050);
                            String strAppName = null;
                            if (bytes != null) {
                                try {
                                    strAppName = new String(bytes, "GBK");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            bytes = mPosEmv.EmvGetTlvData((short) 0xFF21);
                            String strAppPFN = null;
                            if (bytes != null) {
                                try {
                                    strAppPFN = new String(bytes, "GBK");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F10);
                            String strPBOCinfo = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData(0x0082);
                            String strAppInterProfile = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData(0x5F34);
                            String strAppSeqNum = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F37);
                            String strUnpredNum = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F34);
                            String strCVM = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F33);
                            String strTermCap = bytes != null ? BCDHelper.bcdToString(bytes, 0, bytes.length) : null;

                            Intent extra = new Intent();
                            extra.putExtra("TC", strTC);
                            extra.putExtra("TVR", strTVR);
                            extra.putExtra("AID", strAID);
                            extra.putExtra("ATC", strATC);
                            extra.putExtra("TSI", strTSI);
                            extra.putExtra("APP_LABEL", strAppName);
                            extra.putExtra("APN", strAppPFN);
                            extra.putExtra("IAD", strPBOCinfo);
                            extra.putExtra("AIP", strAppInterProfile);
                            extra.putExtra("CSN", strAppSeqNum);
                            extra.putExtra("Unpr Num", strUnpredNum);
                            extra.putExtra("CVMR", strCVM);
                            extra.putExtra("Term Cap", strTermCap);
                            OutputPBOCResult result = new OutputPBOCResult(extra);
                            result.setResult(0);
                            bytes = mPosEmv.EmvGetTlvData((short) 0x9F26);
                            if (bytes != null) {
                                LogUtil.si(getClass(), "0x9F26[outdata]:" + bytes);
                                result.setTCData(BCDHelper.bcdToString(bytes, 0, 8));
                            }
                            LogUtil.si(getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
                            if (mApp.mCurrTran.getIssuerScript() != null) {
                                result.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(),
                                        0, mApp.mCurrTran.getIssuerScript().length));
                            }
                            LogUtil.si(getClass(), "onTransactionResult----11");
                            LogUtil.si(getClass(), "onTransactionResult----22");
                            byte[] reverse55 = setReverseF55();
                            LogUtil.si(getClass(), "onTransactionResult----33");
                            // The reversal bytes are turned into text with bcdToString here, not
                            // with the ASCII conversion doAfterOnlineProcess uses.
                            result.setReversalData(BCDHelper.bcdToString(reverse55, 0, reverse55.length));
                            LogUtil.si(getClass(), "onTransactionResult----44");
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 513, result.getIntent());
                        } else {
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 516, null);
                        }
                        QpbocGo.sendMessageDelayed(QpbocGo.obtainMessage(BEGINTEST, 1, 0), 10);
                        break;
                    // qpbocRet holds the FDDA return stored by a flow. 0 finishes as a successful
                    // trade after noting EC business from tag 0x9F74; any other value asks the
                    // kernel whether to go online.
                    case TODOFDDA:

                        LogUtil.si(getClass(), "TODOFDDA");
                        ret = mApp.mCurrTran.getQpbocRet();
                        LogUtil.si(getClass(), "QPbocFdda return: " + ret);
                        if (ret == 0) {
                            mPosEmv.QPbocGetAvailableOffSpdAmt();
                            byte[] bt = mPosEmv.EmvGetTlvData((short) 0x9F74);
                            if (bt != null) {
                                mApp.mCurrTran.setbEcBusiness(true);
                            } else {
                                mApp.mCurrTran.setbEcBusiness(false);
                            }
                            mApp.mCurrTran.setIcResult("Trade success");
                            mApp.mCurrTran.setIcResultRsp(0);
                            QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 0);
                        } else {
                            QpbocGo.sendEmptyMessageDelayed(OFFLINETOLINESEL, 0);
                        }
                        break;
                    // Records a successful trade, releases the kernel and finishes through
                    // BEGINTEST 10 ms later, which reports nothing because IcResultRsp is 0.
                    case TOSENDCONFIRM:
                        mPosEmv.EmvDevRelease();
                        mApp.mCurrTran.setIcResult("Trade success");
                        mApp.mCurrTran.setIcResultRsp(0);
                        mPosEmv.QPbocGetAvailableOffSpdAmt();
                        QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 10);
                        break;
                    // Trace: with bNeedOnlinePin false, any return other than -70005 goes to
                    // TOREADYTOONLINE. Otherwise a negative return such as -70005 is an error with
                    // that code, and 0 or more requests an online PIN. For example, bNeedOnlinePin
                    // true and return 0 gives onRequestInputPIN(true, 3).
                    case TODOCVM:
                        int cvmRet = mPosEmv.QPbocDoCvm();
                        LogUtil.si(getClass(), "TODOCVM");
                        LogUtil.si(getClass(), "ret = " + cvmRet);
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(cvmRet);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (cvmRet != -70005 && !bNeedOnlinePin) {
                            QpbocGo.sendEmptyMessage(TOREADYTOONLINE);
                            return;
                        }
                        if (cvmRet < 0) {
                            LogUtil.se(getClass(), "输入联机pin失败");
                            LogUtil.se(getClass(), "Enter the online pin failed");
                            Intent data = new Intent();
                            data.putExtra("state", "PBOC");
                            data.putExtra("code", cvmRet);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                            return;
                        }
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, true, 3);
                        break;
                    // -70010 turns the transaction online, -70001 changes channel, and anything
                    // else is a rejection reported as 514 by BEGINTEST.
                    case OFFLINETOLINESEL:
                        iret = mPosEmv.QPbocIfOffToOnline();
                        if (iret == -70010) {
                            LogUtil.si(getClass(), "脱机交易失败,转联机");
                            LogUtil.si(getClass(), "Offline transaction failed, go online");
                            // Type 258 is in setF55_BILL's accepted list, and EC business is
                            // cleared, so the online request later packs the non-EC tag set.
                            mApp.mCurrTran.setType(258);
                            mApp.mCurrTran.setbEcBusiness(false);
                            byte[] bytes = mPosEmv.EmvGetTlvData(0x5A);
                            if (bytes != null) {
                                String cardNO = AppUtil.removeTailF(BCDHelper.bcdToString(bytes, 0, bytes.length));
                                mApp.mCurrTran.setCardNumber(cardNO);
                            }

                            bytes = mPosEmv.EmvGetTlvData(0x57);
                            if (bytes != null) {
                                String track2 = BCDHelper.bcdToString(bytes, 0, bytes.length);
                                // As in DoQPbocSimpleFlow, the track-2 digits before D replace the
                                // number read from tag 0x5A.
                                String cardNO = track2.substring(0, track2.indexOf("D"));
                                mApp.mCurrTran.setCardNumber(cardNO);
                            } else {

                                mApp.mCurrTran.setCardNumber(null);
                            }
                            bytes = mPosEmv.EmvGetTlvData(0x5F34);
                            if (bytes != null) {
                                LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
                                mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(bytes, 0, bytes.length));
                            } else {

                                mApp.mCurrTran.setCardSeqNo(null);
                            }

                            if (mApp.mCurrTran.getCreditCode() == null) {
                                mApp.mCurrTran.setCreditCode("CUP");
                            }
                            bytes = mPosEmv.EmvGetTlvData(0x5F24);
                            if (bytes != null) {
                                LogUtil.si(getClass(), " " + BCDHelper.bcdToString(bytes, 0, bytes.length));
                            }
                            bNeedOnlinePin = true;
                            QpbocGo.sendEmptyMessage(TODOCVM);
                        } else if (iret == -70001) {
                            QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
                        } else {
                            LogUtil.se(getClass(), "交易拒绝");
                            LogUtil.se(getClass(), "Transaction rejection");
                            LogUtil.se(getClass(), "trans denil");
                            mPosEmv.EmvDevRelease();
                            balance = mPosEmv.QPbocGetAvailableOffSpdAmt(); // 得到可用脱机消余额
                            mApp.mCurrTran.setIcResult("Transaction rejection");
                            mApp.mCurrTran.setIcResultRsp(-1);

                            QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 10);
                        }
                        break;
                    // Hands the shared kernel to PbocAppActivity and posts its message 51; this
                    // handler does nothing more for the transaction.
                    case TODOSTDPBOCTRANS:
                        if (pboc == null) pboc = PbocAppActivity.getInstance();
                        pboc.setEmvInstance(mPosEmv);
                        pboc.getHandler().sendEmptyMessage(51);
                        break;
                    // IcResultRsp is set to the raw kernel return, so any negative value that is
                    // neither -70009 nor -70008 makes BEGINTEST report 516 and beep twice.
                    case TODOTERMPROCES:
                        LogUtil.si(getClass(), "TODOTERMPROCES");
                        int ret4 = mApp.mCurrTran.getQpbocRet();
                        mApp.mCurrTran.setIcResultRsp(ret4);
                        switch (ret4) {
                            case -70009:
                                QpbocGo.sendEmptyMessage(TODOSTDPBOCTRANS);
                                break;
                            case -70008:
                                QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
                                break;
                            default:
                                mApp.mCurrTran.setIcResult("Transaction failure");
                                mPosEmv.EmvDevRelease();
                                QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 10);
                                break;
                        }
                        break;
                    // Reads tag 0x9F79 from the external reader when present, else from
                    // comService, and parses its packed digits as a decimal number; 00 00 00 01 23
                    // 45 gives 000000012345 and so 12345. A null buffer leaves -1, which is
                    // reported as an error.
                    case TOQUERYBALANCE:
                        byte[] buf;
                        if (Property.getInstance().isCardReaderExist()) {
                            buf = comService.getInstance().cardReader.EmvGetDataPicc(0x9F79);
                        } else {
                            buf = comService.getInstance().EmvGetData(0x9F79);

                        }
                        LogUtil.si(getClass(), "9F79为:" + (buf != null ? BCDHelper.hex2DebugHexString(buf, buf.length) : null));
                        long balanceET = -1;
                        if (buf != null) {
                            balanceET = Integer.parseInt(BCDHelper.bcdToString(buf, 0, buf.length));

                        }
                        LogUtil.si(getClass(), "查询余额为:" + balanceET);
                        LogUtil.si(getClass(), "Query the balance for:" + balanceET);
                        if (balanceET < 0) {
                            Intent data = new Intent();
                            data.putExtra("state", "PBOC");
                            data.putExtra("code", buf);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                            return;
                        }
                        lcdHandler.postDelayed(runnable, 750);

                        // Tag 0x9F51 supplies the currency text, and 0156 is used when it is
                        // missing; the balance is cast to int for OutputECBalance.
                        OutputECBalance ob = new OutputECBalance(new Intent());
                        if(Property.getInstance().isCardReaderExist()){
                            buf = comService.getInstance().cardReader.EmvGetDataPicc(0x9F51);
                        }else{
                            buf = comService.getInstance().EmvGetData(0x9F51);
                        }if (buf != null) {
                            LogUtil.si(getClass(), "9F51tagbytes:" + BCDHelper.hex2DebugHexString(buf, buf.length));
                            ob.setECBalance(BCDHelper.bcdToString(buf, 0, buf.length), (int) balanceET);
                        } else {
                            LogUtil.si(getClass(), "9F51获取为null");
                            LogUtil.si(getClass(), "9F51 gets null");
                            ob.setECBalance("0156", (int) balanceET);
                        }
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadECBalance, ob.getIntent());
                        break;
                    // Sets the magnetic-stripe prompt text, hands the kernel to PbocAppActivity
                    // and posts its message 9998.
                    case TODOMAGTRANS:
                        if (pboc == null) pboc = PbocAppActivity.getInstance();
                        mApp.mCurrTran.setIcResult("Please use a magnetic stripe for trading if you are interrupted by a magnetic stripe");
                        pboc.setEmvInstance(mPosEmv);
                        pboc.getHandler().sendEmptyMessage(9998);
                        break;
                    // Switches the kernel to channel 1 and the media to ICC before handing control
                    // to PbocAppActivity with message 1.
                    case TODOICCTRANS:
                        if (pboc == null) pboc = PbocAppActivity.getInstance();
                        mPosEmv.EmvSetTransChannel(1);
                        pboc.setEmvInstance(mPosEmv);
                        mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                        pboc.getHandler().sendEmptyMessage(1);
                        break;
                    // Reads the card log into an OutputOfflineRecord, numbering records from 0 in
                    // the order read, and reports them with the record count.
                    case TOQUERYBUSIDETAIL:
                        OutputOfflineRecord ou = new OutputOfflineRecord(new Intent());

                        LogUtil.si(getClass(), "开始读取交易明细数据");
                        LogUtil.si(getClass(), "Start reading the trading details");
                        LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);

                        List<String> list = getLastTenDetailInquiryInfo();

                        for (int i = 0; i < list.size(); i++) {
                            ou.addRecord(i, list.get(i));
                        }
                        ou.setRecordSize(list.size());

                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadCardOfflineRecord, ou.getIntent());
                        break;
                    // Builds the online authorisation request: sets the scheme code from the AID
                    // prefix, flashes LED 32, packs field 55, and gathers the TC, AA result,
                    // sequence number and masked PAN before calling onAARequestOnlineProcess.
                    case TOREADYTOONLINE:
                        String appID = "";
                        OutputPBOCAAData oAAdata = new OutputPBOCAAData(new Intent());
                        byte[] pData = mPosEmv.EmvGetTlvData(0x4F);           // 获取aid
                        if (pData != null) {
                            appID = BCDHelper.bcdToString(pData, 0, pData.length);
                        }

                        // The prefixes do not overlap, so at most one matches, and with none the
                        // earlier scheme code stays; an AID A0000003330101 sets CUP.
                        if (appID.startsWith("A000000003"))
                            mApp.mCurrTran.setCreditCode("VIS");

                        if (appID.startsWith("A000000004"))
                            mApp.mCurrTran.setCreditCode("MCC");

                        if (appID.startsWith("A000000005"))
                            mApp.mCurrTran.setCreditCode("MAE");

                        if (appID.startsWith("A000000065"))
                            mApp.mCurrTran.setCreditCode("JCB");
                        if (appID.startsWith("A000000333"))
                            mApp.mCurrTran.setCreditCode("CUP");

                        LogUtil.si(getClass(), "准备联机!");
                        LogUtil.si(getClass(), "Get ready for online!");
                        ld.setLedFlash(32, 500, 500);

                        // Must run before field55 is read for the IC data and reversal data below.
                        setF55_BILL();

                        LogUtil.si(getClass(), "准备数据1");
                        LogUtil.si(getClass(), "Preparing data1");
                        pData = mPosEmv.EmvGetTlvData((short) 0x9F26);
                        if (pData != null) {
                            oAAdata.setTCData(BCDHelper.bcdToString(pData, 0, pData.length));
                        }
                        LogUtil.si(getClass(), "准备数据2");
                        LogUtil.si(getClass(), "Preparing data2");
                        // Only the first byte of tag 0xDF31 is passed as the AA result.
                        pData = mPosEmv.EmvGetTlvData((short) 0xDF31);
                        if (pData != null) oAAdata.setAAResult(pData[0]);

                        LogUtil.si(getClass(), "准备数据3");
                        LogUtil.si(getClass(), "Preparing data3");
                        pData = mPosEmv.EmvGetTlvData(0x5F34);
                        if (pData != null) {
                            oAAdata.setCardSeqNum(BCDHelper.bcdToString(pData, 0, pData.length));
                        }

                        LogUtil.si(getClass(), "准备数据4");
                        LogUtil.si(getClass(), "Preparing data4");
                        pData = mPosEmv.EmvGetTlvData(0x5A);
                        if (pData != null) {
                            oAAdata.setMaskedPAN(DoCardInfoHelper.formatCardNum(AppUtil.removeTailF(BCDHelper.bcdToString(pData, 0, pData.length)), true));
                        }

                        LogUtil.si(getClass(), "准备数据5");
                        LogUtil.si(getClass(), "Preparing data5");
                        oAAdata.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));

                        LogUtil.si(getClass(), "准备数据6");
                        LogUtil.si(getClass(), "Preparing data6");

                        // Reversal data is set only when the kernel has a script result: the field
                        // 55 hex followed by the script result hex.
                        pData = mPosEmv.EmvGetScriptResult();
                        if (pData != null) {

                            oAAdata.setReversalData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen) + BCDHelper.bcdToString(pData, 0, pData.length));
                        }
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, oAAdata.getIntent());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Intent data = new Intent();
                data.putExtra("state", "PBOC");
                data.putExtra("code", 170);

                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, data);
                return;
            }
        }
    };

    /**
     * Reads card log records from index 1 upward and stops at the first null or failed read, or
     * after record 99, so it returns 0 to 99 entries in the order read.
     */
    private List<String> getLastTenDetailInquiryInfo() {
        LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");

        String detailLog = null;
        int index = 1;
        List<String> detailLogList = new ArrayList<String>();
        while (index < 100) {
            LogUtil.si(getClass(), "读取第" + (index) + "条记录");
            LogUtil.si(getClass(), "Reading the " + (index) + " records");
            try {
                detailLog = mPosEmv.EmvReadCardLog(index);
            } catch (Exception e) {
                LogUtil.si(getClass(), "读取日志出现异常 = " + e.getMessage());
                LogUtil.si(getClass(), "Reading log exception = " + e.getMessage());
                detailLog = null;
            }
            LogUtil.si(getClass(), "detailLog = " + detailLog);
            if (detailLog == null) {
                LogUtil.si(getClass(), "log is null ....");
                break;
            }
            detailLogList.add(detailLog);
            index++;
        }
        LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");
        return detailLogList;
    }

    /**
     * Walks a packed TLV buffer only to log each element; it changes nothing and always returns 0.
     * AppUtil.TLVParse is used as returning {tag, value offset, value length}. The loop stops on a
     * null or malformed triple, a value running past the end, or an element that would not move
     * the index forward, so a bad length cannot make it loop forever.
     */
    public int parseF55(byte[] bData) {
        int index = 0;
        short[] tlvArr = null;
        LogUtil.si(getClass(), "parseF55 ..");
        LogUtil.si(getClass(), "F55 len = " + bData.length);
        while (index < bData.length) {
            tlvArr = AppUtil.TLVParse(bData, index);
            if (tlvArr != null && tlvArr.length == 3 && tlvArr[1] >= 0 && tlvArr[2] >= 0
                    && bData.length >= tlvArr[1] + tlvArr[2] && tlvArr[1] + tlvArr[2] > index) {
                byte[] dst = new byte[tlvArr[2]];
                System.arraycopy(bData, tlvArr[1], dst, 0, tlvArr[2]);

                LogUtil.si(QPbocActivity.class, "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(tlvArr[0]), false) + "][" + tlvArr[2] + "][" + StringUtil.toHexString(dst) + "]");
                index = tlvArr[1] + tlvArr[2];
            } else {
                break;
            }

        }

        return 0;
    }

    /**
     * Packs kernel tags into field55 for the online request in a fixed order: common tags first,
     * then one of two sets depending on EC business. Types outside the listed ones return -1 and
     * leave field55 unchanged. Each TLVAppend call is passed index and its return is stored back
     * into index, which finally sizes Field55. The lengths passed (8 for 0x9F26, 5 for 0x95, 6 for
     * the amounts and so on) set how many value bytes are copied, and the whole result must fit in
     * 256 bytes.
     */
    public int setF55_BILL() {
        LogUtil.si(getClass(), "setF55_BILL...");
        byte[] bytes;
        int index = 0;
        byte[] buf = new byte[256];
        int funType = mApp.mCurrTran.getType();
        LogUtil.si(getClass(), "funType = " + funType);
        switch (mApp.mCurrTran.getType()) {
            case 258:
            case 259:
            case 260:
            case 261:
            case 270:
            case 274:
            case 275:
            case 276:
            case 278:
            case 279:
            case 283:
            case 287:
            case 288:
            case 289:
            case 290:

                break;
            default:
                return -1;
        }
        LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);
        // Absent tags are skipped, except 0x9F03, 0x8A and, in the non-EC set, 0x9F34, which get
        // defaults; the order of elements is fixed but the set can vary.
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F26);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(bytes, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F26, bytes, 0, buf, 0, 8);
        }
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F10);
        byte[] iad = bytes;
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9F10[IAD]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F10, bytes, 0, buf, index, bytes.length);
        }

        // When the card gives no 0x9F27, a value is derived by transCID from byte 4 of the 0x9F10
        // data, provided that data has more than 4 bytes.
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F27);
        if (bytes != null) {
            LogUtil.si(getClass(), "1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F27, bytes, 0, buf, index, 1);

        } else if (iad != null && iad.length > 4) {
            // derive the CID from the issuer application data
            byte[] CID = new byte[1];
            CID[0] = transCID(iad[4]);
            LogUtil.si(getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(CID, 0, CID.length));
            index = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buf, index, 1);

        }

        bytes = mPosEmv.EmvGetTlvData((short) 0x9F37);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9F37[unpredNum]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F37, bytes, 0, buf, index, 4);
        }

        bytes = mPosEmv.EmvGetTlvData((short) 0x9F36);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9F36[ATC]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F36, bytes, 0, buf, index, 2);
        }

        bytes = mPosEmv.EmvGetTlvData(0x95);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x95[TVR]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x95, bytes, 0, buf, index, 5);
        }
        bytes = mPosEmv.EmvGetTlvData(0x9A);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9A[transDate]: " + BCDHelper.hex2DebugHexString(bytes, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9A, bytes, 0, buf, index, 3);
        }

        bytes = mPosEmv.EmvGetTlvData(0x9C);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9C[transType]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9C, bytes, 0, buf, index, 1);
        }

        bytes = mPosEmv.EmvGetTlvData((short) 0x9F02);
        if (bytes == null) {
            LogUtil.si(getClass(), "0x9F02 is null");
            bytes = "000000".getBytes();
        } else {
            LogUtil.si(getClass(), "0x9F02[transAmount]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F02, bytes, 0, buf, index, 6);
        }

        bytes = mPosEmv.EmvGetTlvData(0x5F2A);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x5F2A[currencyCode]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x5F2A, bytes, 0, buf, index, 2);
        }

        bytes = mPosEmv.EmvGetTlvData(0x82);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x82[appInter]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x82, bytes, 0, buf, index, 2);
        }

        bytes = mPosEmv.EmvGetTlvData((short) 0x9F1A);
        if (bytes != null) {
            LogUtil.si(getClass(), "0x9F1A[terCounCode]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
            index = AppUtil.TLVAppend((short) 0x9F1A, bytes, 0, buf, index, 2);
        }

        // A missing 0x9F03 is sent as 6 zero bytes.
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F03);
        if (bytes == null) {
            bytes = new byte[6];
        }
        LogUtil.si(getClass(), "0x9F03[amountOther]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
        index = AppUtil.TLVAppend((short) 0x9F03, bytes, 0, buf, index, 6);

        // 0x9F33 is appended without a null check, so the kernel must hold that tag.
        bytes = mPosEmv.EmvGetTlvData((short) 0x9F33);
        LogUtil.si(getClass(), "0x9F33[terCapab]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
        index = AppUtil.TLVAppend((short) 0x9F33, bytes, 0, buf, index, 3);

        // EC business adds 0x9F74 and a two-byte 0x8A that defaults to the text Y1. The other set
        // defaults 0x9F34 to three zero bytes and adds 0x91, 0x71, 0x72 and 0xDF31 when present.
        if (mApp.mCurrTran.isbEcBusiness()) {
            LogUtil.si(getClass(), "获取电子现金快速支付TAG");
            LogUtil.si(getClass(), "Get the electronic cash to quickly pay the TAG");
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F1E);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F1E, bytes, 0, buf, index, bytes.length);
            }

            bytes = mPosEmv.EmvGetTlvData(0x84);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x84, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F09);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F09, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F41);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F41, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F34);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F34, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F35);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F35, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F74);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F74[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F74, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F63);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F63, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData(0x8A);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x8A, bytes, 0, buf, index, 2);

            } else {
                index = AppUtil.TLVAppend((short) 0x8A, "Y1".getBytes(), 0, buf, index, 2);
            }
        } else {
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F34);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F34, bytes, 0, buf, index, bytes.length);
            } else {
                index = AppUtil.TLVAppend((short) 0x9F34, new byte[3], 0, buf, index, 3);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F35);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F35, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F1E);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F1E, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData(0x84);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x84, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData((short) 0x9F09);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F09, bytes, 0, buf, index, bytes.length);
            }

            bytes = mPosEmv.EmvGetTlvData((short) 0x9F41);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F41, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData(0x91);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x91[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x0091, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData(0x71);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x71[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x0071, bytes, 0, buf, index, bytes.length);
            }
            bytes = mPosEmv.EmvGetTlvData(0x72);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x72[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x0072, bytes, 0, buf, index, bytes.length);
            }

            bytes = mPosEmv.EmvGetTlvData((short) 0xDF31);
            if (bytes != null) {
                LogUtil.si(getClass(), "0xDF31[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0xDF31, bytes, 0, buf, index, bytes.length);
            }

            bytes = mPosEmv.EmvGetTlvData((short) 0x9F63);
            if (bytes != null) {
                LogUtil.si(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(bytes, 0, bytes.length));
                index = AppUtil.TLVAppend((short) 0x9F63, bytes, 0, buf, index, bytes.length);
            }
        }

        // Field55 is an exact-length copy of the used part of buf; an index of 120 gives a
        // 120-byte array.
        byte[] Field55 = new byte[index];
        System.arraycopy(buf, 0, Field55, 0, Field55.length);

        LogUtil.si(getClass(), "Field55: " + BCDHelper.hex2DebugHexString(Field55, Field55.length));

        // Parsed only for logging before it becomes the new field55.
        parseF55(Field55);
        field55 = new FieldInfo();
        field55.isSet = true;
        field55.content = Field55;
        field55.contentLen = Field55.length;
        return 0;
    }

    /**
     * Stores the online response intent that TOSENDFINALREQ wraps in InputPBOCOnlineData; it must
     * be set before that message is handled and stays until the next call.
     */
    public void setRespData(Intent intent) {
        this.respData = intent;
    }

    private Intent respData = null;

    /**
     * Switches LED 112 off; posted through lcdHandler 750 ms after card reading ends.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PosAccessoryManager ld = PosAccessoryManager.getDefault();
            ld.setLed(112, false);
        }

    };

    /**
     * Packs tag 0x95 (always, 5 bytes), then 0x9F1E and 0x9F10 when present, and returns a copy
     * trimmed to the used length. The 0x95 append has no null check, so the kernel must hold that
     * tag.
     */
    public byte[] setReverseF55() {
        LogUtil.si(getClass(), "setReverseF55 ....");
        byte[] buf = new byte[256];
        int index = 0;
        byte[] bytes = mPosEmv.EmvGetTlvData(0x95);
        byte[] buffer = null;
        index = AppUtil.TLVAppend((short) 0x95, bytes, 0, buf, index, 5);
        buffer = mPosEmv.EmvGetTlvData((short) 0x9F1E);
        if (buffer != null) {
            index = AppUtil.TLVAppend((short) 0x9F1E, buffer, 0, buf, index, buffer.length);
        }
        buffer = mPosEmv.EmvGetTlvData((short) 0x9F10);
        if (buffer != null) {
            index = AppUtil.TLVAppend((short) 0x9F10, buffer, 0, buf, index, buffer.length);
        }
        byte[] reverse55 = new byte[index];
        System.arraycopy(buf, 0, reverse55, 0, index);
        LogUtil.si(getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(reverse55, index));
        return reverse55;
    }

    /**
     * Looks only at bits 0x30 of the byte: 0x10 gives 0x40, 0x20 gives 0x80, 0x30 gives 0x20, and
     * neither bit set gives 0. For example 0x25 & 0x30 is 0x20, shifted right by 4 is 2, so the
     * result is 0x80.
     */
    public byte transCID(byte son) {
        byte ret = 0;
        byte tmp = (byte) ((son & 0x30) >> 4);
        switch (tmp) {
            case 1:
                ret = 0x40;
                break;
            case 2:
                ret = (byte) 0x80;
                break;
            case 3:
                ret = 0x20;
                break;
        }

        return ret;
    }

}
