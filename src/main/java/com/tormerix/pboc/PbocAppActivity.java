/*
 * Runs one chip-card transaction through the EMV kernel as a chain of steps on a main-looper
 * Handler. Each step calls PosEmvCoreManager, stores the kernel's return code through
 * ServiceManager's pboc setLastErrCode, and then does one of two things: it posts the next message
 * code, or it hands control to the app through PbocCallbackHandler and waits for the app to
 * re-enter. The app re-enters to give an amount, an application choice, a card confirmation, a
 * PIN, a signature, a certificate check or the host reply. State that lives across steps is held
 * in instance fields (termInfo, iUseSel, readlog, pCvmType with NowType, onlineResult, field55,
 * respData) and in the current transaction of the GlobalTransData singleton. ProcIcc starts the
 * chain, and the TRANSACTION_RESULT step ends it by reading kernel tags and raising a success or
 * failure callback. The helper methods build field 55 TLV blocks, turn kernel return codes into
 * result text and list the candidate applications.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PedRsaPinKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PbocAppActivity {
    /**
     * Message codes for handler1, each naming one step of the chain. handleMessage only compares
     * msg.what against them, so they need to stay distinct from each other. No code here posts
     * PBOC_INIT, CREATE_APP, CARD_AUTH or PROCESS_AFTER_ONLINE: those steps start only when a
     * message with that code reaches getHandler() from outside, normally after the app has
     * answered a callback.
     */
    private final int PBOC_INIT = 1;
    private final int SELECT_APP = 102;
    private final int CREATE_APP = 2;
    private final int REQUEST_AMT = 100;
    private final int GPO = 3;
    private final int READ_APP_DATA = 51;
    private final int CARD_AUTH = 5;
    private final int CVM_AUTH = 6;
    private final int HOLDER_VERIFY = 11;
    private final int RISK_MANAGER = 12;
    private final int PROCESS_AFTER_ONLINE = 9000;
    private final int CALL_BACK = 9998;
    private final int QUERY_BALANCE = 2000;
    private final int QUERY_DETAILS = 3000;
    private final int TRANSACTION_RESULT = 9999;
    /**
     * Display names of the candidate applications, filled by doAppSel. getAppList and getAppList2
     * stop at the first null, so every slot past the current application count must stay null.
     * doAppSel clears all 32 slots before it fills them.
     */
    private String[] provinces = new String[32];
    /**
     * Index into pCvmType of the next cardholder-verification entry to try. CARD_AUTH resets it to
     * 0 after loading the list, and each CVM_AUTH pass moves it on by one.
     */
    private int NowType = 0;
    /**
     * Filled by EmvGetCvmList in the CARD_AUTH step. Each byte is a method code that the CVM_AUTH
     * switch acts on.
     */
    private byte[] pCvmType = new byte[32];
    /**
     * Set once by getInstance. Every step reads and updates the transaction in progress through
     * mApp.mCurrTran, so this object carries the amount, type, flags and result text from step to
     * step.
     */
    private static GlobalTransData mApp = null;
    private static PbocAppActivity instance;
    /**
     * Held statically so that all steps and all callers share one kernel session. It is created
     * and given EmvEnvInit only when it is still null, either in getInstance or in setEmvInstance.
     */
    public static PosEmvCoreManager mPosEmv = null;
    public static int transtypeselect = 0;
    private int iUseSel;
    /**
     * Read by ProcIcc. The values 2, 3 and 4 are passed on to EmvSetCardType, and for type 260 the
     * value 2 selects a different transaction-type byte.
     */
    public static int cardType;
    byte[] Info1 = new byte[512];
    byte[] Info2 = new byte[512];
    byte[] Info3 = new byte[512];
    byte[] pmagbuf = new byte[100];
    /**
     * Remaining PIN tries, as returned by EmvCheckPinCnt during the plain and enciphered PIN cases
     * of CVM_AUTH.
     */
    private int cnt;
    private int TryFlag = 0;

    /**
     * Holds 0 when PROCESS_AFTER_ONLINE accepts the host response code and 3 when it does not. It
     * is passed to EmvOnlineTrans, and the value 3 makes the final result code -99.
     */
    private int onlineResult = 0;

    private int iLogIndex = 0;

    /**
     * Taken from the kernel the first time ProcIcc runs and then reused. Each run overwrites its
     * flags and transaction type, the GPO step changes bTermEcSpt on it, and setTransType swaps it
     * for a fresh object from the kernel.
     */
    PosTermInfo termInfo = null;

    /**
     * Set to PROCESS_AFTER_ONLINE when EmvTransProc returns 6. In that case the RISK_MANAGER step
     * posts no further message.
     */
    public int pintype = 0;
    public static String TransCash;
    public static String BackCash;

    /**
     * Bound to the main looper, so every step and every re-entry runs one after another on the UI
     * thread.
     */
    private Handler handler1;

    /**
     * Holds 0 for a normal transaction and 1 for a card-log read (type 281). It is passed to
     * EmvCreateAppList, and it decides whether selection calls EmvSelectApp or EmvSelectAppForLog.
     */
    private int readlog = 0;
    /**
     * Built by setF55_BILL when an online request is prepared. The -31 branch of RISK_MANAGER then
     * reads it for the IC data and the reversal data.
     */
    FieldInfo field55 = null;

    /**
     * The host reply that PROCESS_AFTER_ONLINE wraps in InputPBOCOnlineData, so setRespData has to
     * be called before that message is posted.
     */
    private Intent respData = null;

    /**
     * Creates the shared state lazily, in a fixed order: first the GlobalTransData reference, then
     * the single instance (whose constructor needs GlobalTransData's context), then the kernel.
     * EmvEnvInit runs only if no kernel was installed earlier, so a prior setEmvInstance call
     * skips it here.
     */
    public static PbocAppActivity getInstance() {

        if (mApp == null) {
            LogUtil.si(PbocAppActivity.class, "获取posapplication");
            LogUtil.si(PbocAppActivity.class, "Get the posapplication");

            mApp = GlobalTransData.getInstance();
        }
        if (instance == null) {
            LogUtil.si(PbocAppActivity.class, "实例化PbocAppActivity");
            LogUtil.si(PbocAppActivity.class, "Instantiation PbocAppActivity");
            instance = new PbocAppActivity();
        }
        if (mPosEmv == null) {
            LogUtil.si(PbocAppActivity.class, "初始化emv内核");
            LogUtil.si(PbocAppActivity.class, "Initialize the emv kernel");
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }

        return instance;
    }

    /**
     * A non-null manager is installed only when none is held yet, so a second call with another
     * manager leaves the first in place. A null argument always replaces the current kernel with
     * the default one and runs EmvEnvInit again, even if a kernel was already set.
     */
    public void setEmvInstance(PosEmvCoreManager emvCoreManager) {
        if (mPosEmv == null) {
            mPosEmv = emvCoreManager;
        }
        if (emvCoreManager == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
    }

    public void setRespData(Intent data) {
        respData = data;
    }

    /**
     * Negative choices are clamped to 0. CREATE_APP passes this index to EmvSelectApp and also
     * uses it to index the ready-app list, so it must fall inside that list.
     */
    public void setIUserSel(int iUseSel) {
        if (iUseSel >= 0) {
            this.iUseSel = iUseSel;
        } else {
            this.iUseSel = 0;
        }
    }

    /**
     * The handler needs GlobalTransData's mContext to be set before the first instance is built,
     * because it takes that context's main looper.
     */
    public PbocAppActivity() {

        handler1 = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogUtil.si(getClass(), "msg.what = " + msg.what);
                // Every step runs inside this try. Any exception a step does not catch itself,
                // including parse errors on amounts, ends up as an onError callback with code 170.
                try {

                    if (msg.what == PBOC_INIT) {
                        LogUtil.si(getClass(), "Begin Icc");

                        LogUtil.si(getClass(), " >>22mApp.mCurrTran.setAmt: " + mApp.mCurrTran.getAmt());
                        ProcIcc();
                    } else if (msg.what == SELECT_APP) {
                        doAppSel();
                    } else if (msg.what == CREATE_APP) {
                        // Selects the application the app chose through setIUserSel. A log read
                        // uses the log variant of the selection call with the same index.
                        int ret = 0;
                        LogUtil.si(getClass(), "选择的应用为 = " + iUseSel);
                        LogUtil.si(getClass(), "Select the application is = " + iUseSel);
                        try {
                            if (readlog == 0) {
                                ret = mPosEmv.EmvSelectApp(iUseSel, 0);
                            } else {
                                ret = mPosEmv.EmvSelectAppForLog(iUseSel, 1, 0);
                            }
                        } catch (Exception e) {
                            // A thrown selection ends the transaction with result -5 and skips the
                            // error-code store below.
                            mApp.mCurrTran.setIcResult("IC card interaction exception");
                            mApp.mCurrTran.setIcResultRsp(-5);

                            handler1.sendEmptyMessage(TRANSACTION_RESULT);
                            return;
                        }
                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        // When selection fails, firstSel is cleared so that doAppSel shows the
                        // list again instead of auto-selecting a single application once more.
                        if (ret != 0) {
                            firstSel = false;
                            handler1.sendEmptyMessage(SELECT_APP);
                            return;
                        }
                        // After a successful selection, the chosen AID (AidLen bytes as hex) is
                        // sent synchronously before the amount step.
                        PosEmvAppList[] applist2 = mPosEmv.EmvGetReadyAppList();
                        PbocCallbackHandler.getInstence().notifyResultSynchronized(PbocCallbackHandler.onFindSelectAid,
                                BCDHelper.bcdToString(applist2[iUseSel].AID, 0, applist2[iUseSel].AidLen));
                        handler1.sendEmptyMessage(REQUEST_AMT);
                    } else if (msg.what == REQUEST_AMT) // 输入金额
                    {
                        LogUtil.si(getClass(), "mApp.mCurrTran.isbNeedAmt(): " + mApp.mCurrTran.isbNeedAmt());
                        // Type 281 reads the card log and type 280 reads the balance, and both
                        // skip GPO. Otherwise GPO runs when the amount parses above zero or the
                        // type is 283. For example, an amount of "000" triggers onRequestAmount
                        // and the chain waits for the app.
                        if (mApp.mCurrTran.getType() == 281) {
                            handler1.sendEmptyMessage(QUERY_DETAILS);
                            return;
                        }
                        if (mApp.mCurrTran.getType() == 280) {
                            handler1.sendEmptyMessage(QUERY_BALANCE);
                            return;
                        }
                        if (((mApp.mCurrTran.getAmt() != null) && (Long.parseLong(mApp.mCurrTran.getAmt()) > 0))
                                || (mApp.mCurrTran.getType() == 283)) {
                            handler1.sendEmptyMessage(GPO);
                        } else {
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestAmount);

                        }

                    } else if (msg.what == GPO) {

                        // 此处在进行GPO前必须设置
                        String aid = "";
                        // bTermEcSpt must be decided before EmvGetProcOpt. It is 1 when the
                        // transaction allows EC; otherwise it becomes 1 only if tag 4F starts with
                        // the listed AID. When EC is allowed, tag 4F is not read and aid stays "",
                        // so the AID checks and credit-code mapping below see an empty string.
                        termInfo.bTermEcSpt = (byte) 0; // 默认不支持电子现金
                        if (true == mApp.mCurrTran.isbSupportEc()) {
                            LogUtil.si(getClass(), "设置支持电子现金为1");
                            LogUtil.si(getClass(), "Set the support for electronic cash as 1");
                            termInfo.bTermEcSpt = (byte) 1;
                        } else {
                            byte[] buf = mPosEmv.EmvGetTlvData(0x4f);
                            if (buf != null) {
                                aid = BCDHelper.bcdToString(buf, 0, buf.length);
                                if (aid.startsWith("A000000333010106")) {
                                    LogUtil.si(getClass(), "Only Ec Business");
                                    termInfo.bTermEcSpt = (byte) 1;
                                }
                            }
                        }
										
										// The changed termInfo reaches the kernel only in
										// SDK-parameter mode. In the other mode the bTermEcSpt
										// change stays on the local object.
										if(Property.getInstance().ifEmvParamSetBySdk) {									
											mPosEmv.EmvSetTermInfo(termInfo);
										}

                        LogUtil.si(getClass(), "终端参数:" + mPosEmv.EmvGetTermInfo().toString());
                        LogUtil.si(getClass(), "The terminal parameters:" + mPosEmv.EmvGetTermInfo().toString());

                        // For this exact AID, only types 258, 279 and 278 or a transfer may go on.
                        // Any other type ends with "The application is not supported" and code -5.
                        if ("A000000333010106".equals(aid)) {
                            // 3 增加检测 交易类型/类别
                            if ((mApp.mCurrTran.getType() != 258)
                                    && (mApp.mCurrTran.getType() != 279)
                                    && (mApp.mCurrTran.getType() != 278)
                                    && (!mApp.mCurrTran.isbTransfer())) {
                                mApp.mCurrTran.setIcResult("The application is not supported");
                                mApp.mCurrTran.setIcResultRsp(-5);

                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;
                            }
                        }

                        // The prefixes do not overlap, so at most one credit code is set. An AID
                        // that matches none of them leaves the transaction's credit code as it
                        // was.
                        if (aid.startsWith("A000000003")) {
                            // VISA
                            mApp.mCurrTran.setCreditCode("VIS");
                        }
                        if (aid.startsWith("A000000004")) {
                            // mastercard
                            mApp.mCurrTran.setCreditCode("MCC");
                        }
                        if (aid.startsWith("A000000005")) {
                            mApp.mCurrTran.setCreditCode("MAE");
                        }
                        if (aid.startsWith("A000000065")) {
                            // 日本
                            mApp.mCurrTran.setCreditCode("JCB");
                        }
                        if (aid.startsWith("A000000333")) {
                            // 中国
                            mApp.mCurrTran.setCreditCode("CUP");
                        }
                        LogUtil.si(getClass(), "设置到EMV内核的金额为:"
                                + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
                        LogUtil.si(getClass(), "设置到EMV内核的其他金额为:"
                                + AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));

                        LogUtil.si(getClass(), "Set the amount to EMV kernel:"
                                + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));

                        // Both amounts are converted with transAmtFormat2 before the kernel gets
                        // them. Clearing them afterwards means that a later REQUEST_AMT pass with
                        // no new amount asks the app again. ProcIcc parses the other amount, so it
                        // has to be set again before the next ProcIcc.
                        mPosEmv.EmvInputAmt(AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()),
                                AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
                        // 将金额置空
                        mApp.mCurrTran.setAmt(null);
                        mApp.mCurrTran.setOtherAmt(null);

                        LogUtil.si(getClass(), "终端参数3:" + mPosEmv.EmvGetTermInfo().toString());

                        LogUtil.si(getClass(), "The terminal parameters3:" + mPosEmv.EmvGetTermInfo().toString());
                        // 2 第2步读取处理选项
                        int ret = mPosEmv.EmvGetProcOpt();

                        LogUtil.si(getClass(), "EmvGetProcOpt() >>>>   ret : " + ret);
                        // Every non-zero GPO return ends the transaction with ProcErr's text. For
                        // example, -5 gives "Application locked". The two branches do the same
                        // thing.
                        if (ret != 0) { // 表明SDK 内核返回失败
                            if (ret == -5) {
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);

                            } else {
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);

                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                            }
                            return;
                        }

                        LogUtil.si(getClass(), "终端参数4:" + mPosEmv.EmvGetTermInfo().toString());
                        LogUtil.si(getClass(), "The terminal parameters4:" + mPosEmv.EmvGetTermInfo().toString());

                        handler1.sendEmptyMessage(READ_APP_DATA);
                    } else if (msg.what == READ_APP_DATA) {
                        LogUtil.si(getClass(), "goto PbocIccReadAppData ");
                        // Only a negative return stops here. Zero and positive returns both go on
                        // to read the card data.
                        int ret = mPosEmv.EmvReadRecordData();

                        LogUtil.si(getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret);

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        if (ret < 0) {
                            LogUtil.se(getClass(), "readRecordAppData error:" + ret);
                            mApp.mCurrTran.setIcResult(ProcErr(ret));
                            mApp.mCurrTran.setIcResultRsp(ret);
                            handler1.sendEmptyMessage(TRANSACTION_RESULT);

                            return;
                        }

                        // The PAN comes from tag 5A: its hex digits have the trailing F padding
                        // removed and are then stored in both the transaction and the card-info
                        // output, in plain and masked form.
                        OutputCardInfoData info = new OutputCardInfoData(new Intent());
                        byte[] buf = mPosEmv.EmvGetTlvData(0x5A);
                        String cardno = BCDHelper.bcdToString(buf, 0, buf.length);
                        cardno = AppUtil.removeTailF(cardno);
                        mApp.mCurrTran.setCardNumber(cardno);
                        info.setPAN(cardno);
                        info.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardno, true));
                        // Tag 9F74 marks an EC-capable card and switches the type between 258 and
                        // 279 to match. For example, a 258 sale on a card with 9F74 becomes 279,
                        // and a 279 on a card without it falls back to 258.
                        if (mPosEmv.EmvGetTlvData(0x9F74) != null) { // 有电子现金发卡行授权码
                            LogUtil.si(getClass(), "有电子现金发卡行授权码");
                            LogUtil.si(getClass(), "Electronic cash issuing bank authorization code");
                            mApp.mCurrTran.setbEcBusiness(true);
                            if (mApp.mCurrTran.getType() == 258) {
                                mApp.mCurrTran.setType(279);
                            }
                        } else { // 没有电子现金发卡行授权码
                            LogUtil.si(getClass(), "没有电子现金发卡行授权码");
                            LogUtil.si(getClass(), "No electronic cash issuing bank authorization code");
                            mApp.mCurrTran.setbEcBusiness(false);
                            if (mApp.mCurrTran.getType() == 279) {
                                mApp.mCurrTran.setType(258);
                            }
                        }

                        // For EC cards, the exception-file flag is set on the kernel's term info
                        // and then EmvCheckException runs. Any non-zero result ends the
                        // transaction.
                        if (mApp.mCurrTran.isbEcBusiness()) {
                            LogUtil.si(getClass(), "电子现金检查异常文件");
                            LogUtil.si(getClass(), "Electronic cash check exception file");
                            PosTermInfo termInfo3 = mPosEmv.EmvGetTermInfo();
                            termInfo3.bExceptionFile = (byte) 1;
                            LogUtil.si(getClass(), "Set to termInfo3 of the EMV kernel:" + termInfo3.toString());
                            ret = mPosEmv.EmvCheckException();
                            LogUtil.si(getClass(), "电子现金检查异常文件ret = " + ret);
                            LogUtil.si(getClass(), "Electronic cash check exception file ret = " + ret);

                            try {
                                ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }

                            if (ret != 0) {
                                LogUtil.se(getClass(), "readRecordAppData error:" + ret);
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;
                            }
                        }
                        buf = mPosEmv.EmvGetTlvData(0x5F24);
                        LogUtil.si(getClass(), " " + BCDHelper.bcdToString(buf, 0, buf.length));

                        // The first two bytes of tag 5F24 are swapped before hex conversion. For
                        // example, bytes 25 12 31 give "1225". A tag shorter than two bytes, or a
                        // missing tag, leaves the expiry null.
                        if (buf != null) {
                            if (buf.length >= 2) {
                                byte[] date = { buf[1], buf[0], };
                                info.setExpiredDate(BCDHelper.bcdToString(date, 0, date.length));
                            } else {
                                info.setExpiredDate(null);
                            }

                        } else {
                            info.setExpiredDate(null);
                        }

                        // The same hex string from tag 5F34 is stored as the transaction's card
                        // sequence number and as the output's card SN. Both are nulled when the
                        // tag is absent.
                        buf = mPosEmv.EmvGetTlvData(0x5F34);
                        if (buf != null) {
                            LogUtil.si(getClass(), "  " + BCDHelper.bcdToString(buf, 0, buf.length));
                            mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(buf, 0, buf.length));

                            info.setCardSN(BCDHelper.bcdToString(buf, 0, buf.length));
                        } else {
                            mApp.mCurrTran.setCardSeqNo(null);
                            info.setCardSN(null);
                        }

                        // 保存二磁道数据

                        buf = mPosEmv.EmvGetTlvData(0x57);
                        int dataLen = 0;

                        // Trailing 'F' padding is removed one character at a time from the track-2
                        // hex string. For example, "6212...D2512F" becomes "6212...D2512", and a
                        // string made only of F's becomes empty.
                        if (buf != null) {
                            String track2Str = BCDHelper.bcdToString(buf, 0, buf.length);
                            dataLen = track2Str.length();
                            while (dataLen > 0 && track2Str.charAt(dataLen - 1) == 'F') {
                                dataLen--;
                            }

                            track2Str = track2Str.substring(0, dataLen);
                            LogUtil.si(getClass(),
                                    "磁道数据长度为:" + track2Str.length());

                            LogUtil.si(getClass(), "Magnetic track data length is:" + track2Str.length());

                            info.setTrack(track2Str);
                            info.setTrackHexString(track2Str);
                        }
                        // The chain stops here until the app confirms the card details and a
                        // CARD_AUTH message arrives.
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo,
                                info.getIntent());
                    } else if (msg.what == CARD_AUTH) {
                        LogUtil.si(getClass(), "goto PbocIccCardAuth ");
                        // Any non-zero card-authentication return ends the transaction. -11 is
                        // logged as a rejection first, but is otherwise handled like the other
                        // failures.
                        int ret = mPosEmv.EmvCardAuth();
                        LogUtil.si(getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret);

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        if (ret != 0) {
                            if (ret == -11) {
                                LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
                                LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));
                            }                            

                            mApp.mCurrTran.setIcResult(ProcErr(ret));
                            mApp.mCurrTran.setIcResultRsp(ret);
                            handler1.sendEmptyMessage(TRANSACTION_RESULT);
                            return;
                        }
                        // 此处进行EmvProcRestric
                        ret = mPosEmv.EmvProcRestric();

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        // Processing restrictions end the transaction only on a negative return. A
                        // positive return goes on to cardholder verification.
                        if (ret < 0) {
                            if (ret == -11) {
                                LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
                                LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));
                            }                            

                            mApp.mCurrTran.setIcResult(ProcErr(ret));
                            mApp.mCurrTran.setIcResultRsp(ret);
                            handler1.sendEmptyMessage(TRANSACTION_RESULT);
                            return;
                        }

                        // 获取持卡人CVM验证方式

                        NowType = 0;
                        // The verification list is loaded into pCvmType and NowType goes back to
                        // the first entry, so CVM_AUTH starts at the head of the list.
                        ret = mPosEmv.EmvGetCvmList(pCvmType);
                        handler1.sendEmptyMessage(CVM_AUTH);
                    } else if (msg.what == CVM_AUTH) {
                        LogUtil.si(getClass(), "bigin to PbocHolderVerifyInitial");
                        LogUtil.si(getClass(), "NowType:" + NowType);
                        LogUtil.si(getClass(), "pCvmType[NowType]:" + pCvmType[NowType]);

                        TryFlag = 0;

                        if (LogUtil.LOG_PBOC) {
                            byte[] bTvr = mPosEmv.EmvGetTlvData(0x95);
                            if (bTvr != null) {
                                LogUtil.si(getClass(), "CVM时tvr值为" + BCDHelper.bcdToString(bTvr, 0, bTvr.length));
                                LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTvr));
                            }
                            byte[] bTsi = mPosEmv.EmvGetTlvData(0x9B);
                            if (bTsi != null) {
                                LogUtil.si(getClass(), "CVM时tsi值为" + BCDHelper.bcdToString(bTsi, 0, bTsi.length));
                                LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTsi));
                            }
                        }
                        // 打印CVM串
                        LogUtil.addIcData("cvmlist:" + BCDHelper.bcdToString(pCvmType, 0, pCvmType.length));
                        // The post-increment reads the current entry and moves to the next one. A
                        // later CVM_AUTH pass, posted by the default case or by a -99 from
                        // HOLDER_VERIFY, therefore tries the following entry.
                        switch (pCvmType[NowType++]) {
                            // Code 0x00, like 0x1F below, needs no input and goes straight to the
                            // kernel's holder-verification step.
                            case 0x00: {
                                handler1.sendEmptyMessage(HOLDER_VERIFY);
                                break;
                            }
                            case 0x01: { // plain text pin
                                // Types 287 and 290, and type 289 on its first read, report
                                // success without prompting. The same three cases are skipped in
                                // the online-PIN branch below.
                                if (mApp.mCurrTran.getType() == 287) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else if (mApp.mCurrTran.getType() == 290) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else if ((mApp.mCurrTran.getType() == 289) && (mApp.mCurrTran.getReadcount() == 1)) {
                                    mPosEmv.EmvSetPlainVerifyResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else {
                                    LogUtil.si(getClass(), "need plainverify!");
                                    // -4 is stored first as the default result. The try counter
                                    // then decides the outcome: a negative count gives -9, and
                                    // exactly one try left gives -22 without prompting. Otherwise
                                    // the app is asked for a PIN with the count less one. For
                                    // example, 3 tries produce a prompt showing 2.
                                    int iResult = -4;
                                    mPosEmv.EmvSetPlainVerifyResult(iResult);
                                    cnt = mPosEmv.EmvCheckPinCnt();
                                    if (cnt < 0) {
                                        iResult = -9;
                                        mPosEmv.EmvSetPlainVerifyResult(iResult);
                                        handler1.sendEmptyMessage(HOLDER_VERIFY);
                                        break;
                                    } else if (cnt - 1 == 0) {
                                        iResult = -22;
                                        mPosEmv.EmvSetPlainVerifyResult(iResult);
                                        handler1.sendEmptyMessage(HOLDER_VERIFY);
                                        break;
                                    }

                                    // Verify type 0 tells the later PIN entry that this is the
                                    // plain-PIN case; the online case uses 2 and the enciphered
                                    // case uses 1.
                                    GlobalTransData.getInstance().setPinVerifyType(0);
                                    PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq, Property.BeepTime);
                                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, false, cnt - 1);
                                }
                                break;
                            }

                            case 0x02: {
                                if (mApp.mCurrTran.getType() == 287) {

                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else if (mApp.mCurrTran.getType() == 290) {

                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else if ((mApp.mCurrTran.getType() == 289) && (mApp.mCurrTran.getReadcount() == 1)) {

                                    mPosEmv.EmvSetOnlinePinResult(0);
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else {
                                    LogUtil.si(getClass(), "need online pin verify!");


                                    GlobalTransData.getInstance().setPinVerifyType(2);
                                    PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq,Property.BeepTime);
                                    // The online PIN prompt passes true and a fixed count of 3.
                                    // The try counter is not consulted in this case.
                                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, true, 3);
                                }
                                break;
                            }
                            case 0x04: {
                                LogUtil.si(getClass(), "需要脱机密文PIN!");
                                LogUtil.si(getClass(), "Need to offline cipher PIN!");

                                // When enciphered PIN is not supported, no result is stored and
                                // the chain goes straight to holder verification.
                                if (!Property.getInstance().ifSupportEncPinVerify) { // exception
                                                                                     // process
                                                                                     // like no
                                                                                     // cvm
                                    LogUtil.se(getClass(), "system not support!");
                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                } else {
																				LogUtil.si(getClass(), "system support enc pin!");
																				// This follows the same try-count rules as plain
																				// PIN, but stores results through
																				// EmvSetEncryPinResult.
																				int iResult = -4;
																				mPosEmv.EmvSetEncryPinResult(iResult);
																				cnt = mPosEmv.EmvCheckPinCnt();
																				if (cnt < 0) {
																						iResult = -9;
																						mPosEmv.EmvSetEncryPinResult(iResult);
																						handler1.sendEmptyMessage(HOLDER_VERIFY);
																						break;
																				} else if (cnt - 1 == 0) {
																						iResult = -22;
																						mPosEmv.EmvSetEncryPinResult(iResult);
																						handler1.sendEmptyMessage(HOLDER_VERIFY);
																						break;
																				}
																				
																				// fetch the ICC RSA PIN key into pinKey
																				GlobalTransData.getInstance().pinKey = new PedRsaPinKey();
																				// The ICC RSA key has to be fetched before the PIN
																				// prompt. If the fetch fails, the result is set to
																				// -9 and the prompt is skipped.
																				if(0 != mPosEmv.EmvGetIccRsaPinKey(GlobalTransData.getInstance().pinKey)) {
                                            mPosEmv.EmvSetEncryPinResult(-9);
                                            handler1.sendEmptyMessage(HOLDER_VERIFY);
                                            break;
																				}
																				
                                GlobalTransData.getInstance().setPinVerifyType(1);
																				PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq,Property.BeepTime);
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN, false, cnt - 1);
                                }
                                break;
                            }

                            case 0x1E: {
                                LogUtil.si(getClass(), "need sinature verify!");
																PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq, Property.BeepTime);
                                // No message is posted here; the chain waits for the app to handle
                                // the signature request.
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestSinature);
                                break;
                            }

                            case 0x1F: {
                                handler1.sendEmptyMessage(HOLDER_VERIFY);
                                break;
                            }
                            case 0x20: {
                                // A missing type tag (9F62) or number tag (9F61) stores -1 as the
                                // certificate result and goes on to holder verification.
                                byte[] result = mPosEmv.EmvGetTlvData(0x9F62);
                                if (result == null) {
                                    mPosEmv.EmvSetCertVerifyResult(-1);

                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                    break;
                                }
                                // The type is the decimal value of the tag's hex digits. For
                                // example, byte 02 gives "02", then 2, then "Passport:". A type
                                // outside 0 to 5 leaves only the opening phrase.
                                int certtype = Integer.parseInt(BCDHelper.bcdToString(result, 0, result.length));
                                result = mPosEmv.EmvGetTlvData(0x9F61);
                                if (result == null) {
                                    mPosEmv.EmvSetCertVerifyResult(-1);

                                    handler1.sendEmptyMessage(HOLDER_VERIFY);
                                    break;
                                }
                                // The certificate number is decoded with the platform's default
                                // charset.
                                String certno = new String(result, 0, result.length);

                                String info = "Please check the documents, ";

                                switch (certtype) {
                                    case 0:
                                        info += "Identification card:";
                                        break;
                                    case 1:
                                        info += "Certificate of officers:";
                                        break;
                                    case 2:
                                        info += "Passport:";
                                        break;
                                    case 3:
                                        info += "The entry card:";
                                        break;
                                    case 4:
                                        info += "Temporary identity card:";
                                        break;
                                    case 5:
                                        info += "Other documents:";
                                        break;
                                    default:
                                        break;
                                }

                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCertInfo,
                                        info, certno);
                                break;
                            }
                            default: {
                                // An unhandled code is skipped by posting CVM_AUTH again, which
                                // reads the next entry.
                                handler1.sendEmptyMessage(CVM_AUTH);
                                break;
                            }
                        }
                    } else if (msg.what == HOLDER_VERIFY) {
                        LogUtil.si(getClass(), "begin to PbocHolderVerify");
                        int ret = mPosEmv.EmvDoHolderVerify();

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        // -99 means the kernel wants the next verification method, so the chain
                        // goes back to CVM_AUTH with NowType already moved on. Any other negative
                        // return ends the transaction.
                        if (ret == -99) {

                            handler1.sendEmptyMessage(CVM_AUTH);
                            return;
                        }

                        else if (ret < 0) {
                            if (ret == -11) {
                                LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
                            }

                            mApp.mCurrTran.setIcResult(ProcErr(ret));
                            mApp.mCurrTran.setIcResultRsp(ret);
                            handler1.sendEmptyMessage(TRANSACTION_RESULT);
                            return;
                        }

                        if (LogUtil.LOG_PBOC) {
                            byte[] bTvr = mPosEmv.EmvGetTlvData(0x95);
                            if (bTvr != null) {
                                LogUtil.si(getClass(), "持卡人认证后tvr值为" + BCDHelper.bcdToString(bTvr, 0, bTvr.length));
                                LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTvr));
                            }
                            byte[] bTsi = mPosEmv.EmvGetTlvData(0x9B);
                            if (bTsi != null) {
                                LogUtil.si(getClass(), "持卡人认证后tsi值为" + BCDHelper.bcdToString(bTsi, 0, bTsi.length));
                                LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTsi));
                            }
                        }

                        LogUtil.si(getClass(), " PbocHolderVerify ok");
                        handler1.sendEmptyMessage(RISK_MANAGER);
                    } else if (msg.what == RISK_MANAGER) {

                        // 进行风险管理

                        mPosEmv.EmvRiskManagement();

                        // 交易处理
                        LogUtil.si(getClass(), "Emv Trans Proc");
                        // EmvTransProc decides the path: 6 only sets pintype and stops, 0 is an
                        // offline approval, -31 asks the app to go online, -11 is a rejection, and
                        // every other value is a failure.
                        int ret = mPosEmv.EmvTransProc();
                        LogUtil.si(getClass(), "Emv Trans Proc:ret = " + ret);

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        switch (ret) {
                            case 6:
                                pintype = PROCESS_AFTER_ONLINE;
                                break;
                            case 0:
                                LogUtil.si(getClass(), "交易结束:" + ProcErr(ret));
                                LogUtil.si(getClass(), "End of trade:" + ProcErr(ret));
                                // 提示交易成功音响
                                ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);

                                // An offline approval is given response code "00" and ProcErr(0),
                                // "approval", which TRANSACTION_RESULT turns into the success
                                // callback.
                                mApp.mCurrTran.setF39RetCode("00");
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;
                            case -31:
                                OutputPBOCAAData info2 = new OutputPBOCAAData(new Intent());

                                byte[] f55;
                                LogUtil.si(getClass(), "Get ready for online!");
                                byte[] ec = mPosEmv.EmvGetTlvData(0x4F); // 应用标识符
                                // setF55_BILL must run before field55 is read below. For a type
                                // outside its list it returns -1 without rebuilding, and field55
                                // keeps whatever an earlier call left.
                                setF55_BILL();
                                byte[] tmp = mPosEmv.EmvGetTlvData(0x9F26);
                                if (tmp != null) {
																		info2.setTCData(BCDHelper.bcdToString(tmp, 0, tmp.length));
                                }
                                byte[] Resultbuf = mPosEmv.EmvGetTlvData(0xDF31);
																if (Resultbuf != null) {
																		LogUtil.si(getClass(), "[0xDF31]: " + BCDHelper.bcdToString(Resultbuf, 0, Resultbuf.length));
																	  // Only the first byte of the DF31 value is passed on
																	  // as the advice result.
																	  info2.setAAResult(Resultbuf[0]);
																} 
                                byte[] buf = mPosEmv.EmvGetTlvData(0x5F34);
                                if (buf != null) {
                                    info2.setCardSeqNum(BCDHelper.bcdToString(buf, 0, buf.length));
                                }

                                info2.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));

                                buf = mPosEmv.EmvGetTlvData(0x5A);
                                if (buf != null) {
                                    info2.setMaskedPAN(DoCardInfoHelper.formatCardNum(AppUtil.removeTailF(BCDHelper.bcdToString(buf, 0, buf.length)), true));
                                }

                                // The reversal data is set only when the kernel has a script
                                // result. In that case it is the field 55 hex followed directly by
                                // the script-result hex.
                                f55 = mPosEmv.EmvGetScriptResult();
                                if (f55 != null) {

                                    // The field 55 TLV bytes and the script result are both
                                    // written as hex.
                                    info2.setReversalData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen)
                                            + BCDHelper.bcdToString(f55, 0, f55.length));
                                }

                                // bcdToString(ec,0,8) yields 16 hex digits, which covers all of
                                // A000000333010106, and the check requires the AID to be at
                                // least 8 bytes.
                                if ((ec != null) && (ec.length >= 8) // 用于区分是否是电子现金应用
                                        && "A000000333010106".equals(BCDHelper.bcdToString(ec, 0, 8))) {
                                    // An online request for the AID starting with these 8 bytes is
                                    // rejected unless the transaction is a transfer.
                                    if (!mApp.mCurrTran.isbTransfer()) {
                                        mApp.mCurrTran.setIcResult("Transaction rejection");
                                        mApp.mCurrTran.setIcResultRsp(-1);
                                        handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                        return;
                                    }
                                }

                                // An EC transaction that goes online is turned back into a type
                                // 258 non-EC transaction before the host call.
                                if (mApp.mCurrTran.isbEcBusiness()) {
                                    mApp.mCurrTran.setType(258);
                                    mApp.mCurrTran.setbEcBusiness(false);
                                }

                                if (LogUtil.LOG_PBOC) {
                                    byte[] bTvr = mPosEmv.EmvGetTlvData(0x95);
                                    if (bTvr != null) {
                                        LogUtil.si(getClass(), "联机前tvr值为" + BCDHelper.bcdToString(bTvr, 0, bTvr.length));
                                        LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTvr));
                                    }
                                    byte[] bTsi = mPosEmv.EmvGetTlvData(0x9B);
                                    if (bTsi != null) {
                                        LogUtil.si(getClass(), "联机前tsi值为" + BCDHelper.bcdToString(bTsi, 0, bTsi.length));
                                        LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(bTsi));
                                    }
                                }
                                // The chain waits for the host exchange. The app then stores the
                                // reply with setRespData and posts PROCESS_AFTER_ONLINE.
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, info2.getIntent());
                                break;
                            case -11:
                                LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
                                LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;
                            default:
                                LogUtil.se(getClass(), "交易异常:" + ProcErr(ret));
                                LogUtil.se(getClass(), "Trade exception:" + ProcErr(ret));
                                mApp.mCurrTran.setIcResult(ProcErr(ret));
                                mApp.mCurrTran.setIcResultRsp(ret);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;

                        }

                    } else if (msg.what == PROCESS_AFTER_ONLINE) {
                        // Builds the kernel inputs from the host reply: the response code, the
                        // auth data and the script data, each hex text from respData.
                        InputPBOCOnlineData info2 = new InputPBOCOnlineData(respData);
                        LogUtil.si(getClass(), "mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode());
                        byte[] rspCode = null;
                        String rspCodeString = info2.getResponseCode();

                        LogUtil.si(getClass(), "RspCode = " + rspCodeString);

                        byte[] authCode = null;
                        int authCodeLen = 0;
                        byte[] scriptBuf = null;
                        int scriptLen = 0;
                        int ret1;

                        LogUtil.si(getClass(), "联机后处理---1");
                        LogUtil.si(getClass(), "Online post-processing---1");

                        ////// IC 卡业务联机结果判断
                        if ("01".equals(rspCodeString)) {
                            mPosEmv.EmvGetTlvData(0x5A);
                            onlineResult = 0;
                        } else if (("00".equals(rspCodeString)) || ("10".equals(rspCodeString))
                                || ("11".equals(rspCodeString))) {
                            onlineResult = 0;
                            rspCodeString = "00";
                        } else if (("A2".equals(rspCodeString)) || ("A4".equals(rspCodeString))
                                || ("A5".equals(rspCodeString)) || ("A6".equals(rspCodeString))) {
                            onlineResult = 0;
                            rspCodeString = "00";
                        } else if ("Y3".equals(rspCodeString)) {
                            onlineResult = 0;
                        } else {
                            if (rspCodeString != null) {
                                if (rspCodeString.length() != 2) {
                                    rspCodeString = null;

                                }
                            }

                            onlineResult = 3;
                        }
                        LogUtil.si(getClass(), "联机后处理---2");

                        if (info2.getAuthCode() != null) {
                            LogUtil.si(getClass(), "压缩ARPC " + info2.getAuthCode());
                            LogUtil.si(getClass(), "Compression ARPC " + info2.getAuthCode());
                            // The ARPC hex text is packed into bytes. Its character count is
                            // passed as the length argument.
                            authCode = BCDHelper.stringToBcd(info2.getAuthCode(), info2.getAuthCode().length());
                        }

                        if (info2.getICData() != null) {
                            LogUtil.si(getClass(), "压缩脚本数据 " + info2.getICData());
                            LogUtil.si(getClass(), "Compressed script data  " + info2.getICData());
                            scriptBuf = BCDHelper.stringToBcd(info2.getICData(), info2.getICData().length());
                        }

                        LogUtil.si(getClass(), "联机后处理---3");
                        LogUtil.si(getClass(), "Online post-processing---3");
                        if (authCode != null) {
                            authCodeLen = authCode.length;
                            LogUtil.si(getClass(),
                                    "ARPC:" + BCDHelper.bcdToString(authCode, 0, authCode.length));
                        }
                        if (scriptBuf != null) {
													
														LogUtil.si(getClass(), "Script:" + BCDHelper.hex2DebugHexString(scriptBuf, scriptBuf.length));
                            scriptLen = scriptBuf.length;

                            // The check only searches for a 0x71 or 0x72 byte anywhere in the
                            // data. A miss produces log warnings, and the data is still passed to
                            // the kernel unchanged.
                            if (!BCDHelper.ifContain(scriptBuf, (byte) 0x71) && !BCDHelper.ifContain(scriptBuf, (byte) 0x72)) {
                                LogUtil.si(getClass(), "Script数据不包含脚本数据，请核实！");
                                LogUtil.si(getClass(), "Script data does not contain Script data, please check!");
                            }

                            LogUtil.si(getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                            LogUtil.si(getClass(), "Script contains Script data，After the onTransactionResult callback，Please call ServiceManager.getInstence().getPboc().getScriptResult() gets the script execution result！");
                        }
												
                        if (rspCodeString != null) {
                            // The response code goes to the kernel as the bytes of its characters.
                            // For example, "00" becomes 0x30 0x30.
                            rspCode = rspCodeString.getBytes();

                            LogUtil.si(getClass(),
                                    "rspCode = " + BCDHelper.hex2DebugHexString(rspCode, rspCode.length));

                        } else {
                            LogUtil.si(getClass(), "rspCode = null");
                        }

                        LogUtil.si(getClass(), "联机后处理---4");
                        LogUtil.si(getClass(), "Online post-processing---4");
                        LogUtil.si(getClass(), "onlineResult = " + onlineResult);

                        if (authCode != null) {
                            LogUtil.si(getClass(),
                                    "authCode = " + BCDHelper.bcdToString(authCode, 0, authCode.length));

                        } else {
                            LogUtil.si(getClass(), "authCode = null");
                        }

                        LogUtil.si(getClass(), "authCodelen = " + authCodeLen);

                        if (scriptBuf != null) {
                            LogUtil.si(getClass(),
                                    "script = " + BCDHelper.bcdToString(scriptBuf, 0, scriptBuf.length));

                        } else {
                            LogUtil.si(getClass(), "script = null");
                        }

                        LogUtil.si(getClass(), "scriptlen = " + scriptLen);
                        // The third and fourth arguments are given as an empty array and length 0.
                        ret1 = mPosEmv.EmvOnlineTrans(onlineResult, rspCode, "".getBytes(), 0, authCode,
                                authCodeLen, scriptBuf, scriptLen);
                        LogUtil.si(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret1);

                        try {
                            ServiceManager.getInstence().getPboc().setLastErrCode(ret1);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }

                        byte[] temp1 = mPosEmv.EmvGetTlvData(0x95);
                        byte[] ScriptSt = mPosEmv.EmvGetScriptResult();
                        if (ScriptSt != null) {
                            LogUtil.si(getClass(), "scriptresult: " + BCDHelper.bcdToString(ScriptSt, 0, ScriptSt.length));

                        } else {
                            LogUtil.si(getClass(), "criptresult  is null... ");

                        }

                        byte[] tempForIss = new byte[256];
                        int issLen = 0;

                        // The kernel's script result is wrapped in a DF31 TLV inside a 256-byte
                        // buffer and trimmed to the returned length. With no script result, the
                        // transaction keeps whatever issuer script it already held.
                        if (ScriptSt != null) {
                            // Only the DF31 TLV written at the front goes into the script data.
                            issLen = AppUtil.TLVAppend((short) 0xDF31, ScriptSt, 0,
                                    tempForIss, 0, ScriptSt.length);
                        }
                        if (ScriptSt != null) {
                            mApp.mCurrTran.setIssuerScript(Arrays.copyOf(tempForIss, issLen));

                        }

                        if (mApp.mCurrTran.isbTransfer()) {
                            temp1 = mPosEmv.EmvGetTlvData(0x95);
                            // For transfers, a TVR fifth byte with 0x20 or 0x10 set ends the
                            // transaction as a failure before the kernel result is looked at. For
                            // example, 0x30 fails and 0x40 passes.
                            if ((temp1 != null)
                                    && (((temp1[4] & (byte) 0x20) == 0x20) || ((temp1[4] & (byte) 0x10) == 0x10))) { // TVR包含相关的错误，直接当失败处理。
                                mPosEmv.EmvGetTlvData(0x9f36);
                                mApp.mCurrTran.setIcResult("Transaction failure");
                                mApp.mCurrTran.setIcResultRsp(-1);
                                handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                return;
                            }

                        }

                        LogUtil.si(getClass(), "  ret :" + ret1);
                        if (ret1 == 0) {

                            byte[] buf;
                            String str = "";

                            buf = mPosEmv.EmvGetTlvData(0x9F26);
                            if (buf != null) {
                                str += "9F2608" + BCDHelper.bcdToString(buf, 0, buf.length);
                            }

                            buf = mPosEmv.EmvGetTlvData(0x9F27);
                            str += "9F2701" + BCDHelper.bcdToString(buf, 0, buf.length);
                            buf = mPosEmv.EmvGetTlvData(0x95);
                            if (buf != null) {
                                byte tvrByte5 = buf[4];
                            }

                        } else if (ret1 == -11) {

                            // A kernel decline (-11) after the host accepted becomes a "contact
                            // the issuing bank" failure in two cases: when no ARPC came back, or
                            // when the fifth TVR byte has 0x40 set.
                            if (onlineResult == 0) {
                                if (authCode == null) {
                                    mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
                                    mApp.mCurrTran.setIcResultRsp(-1);
                                    handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                    return;
                                } else {
                                    byte[] buf;
                                    buf = mPosEmv.EmvGetTlvData(0x95);
                                    if ((buf != null) && ((buf[4] & (byte) 0x40) == (byte) 0x40)) {
                                        mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
                                        mApp.mCurrTran.setIcResultRsp(-1);
                                        handler1.sendEmptyMessage(TRANSACTION_RESULT);
                                        return;
                                    }
                                }
                            }

                        }

                        // Worked example: host code "05" with kernel -11 skips the block above
                        // because onlineResult is 3. The text is then "Transaction rejection" and
                        // the code is -99, so TRANSACTION_RESULT sends 514.
                        mApp.mCurrTran.setIcResult(ProcErr(ret1));
                        if (onlineResult == 3) {
                            mApp.mCurrTran.setIcResultRsp(-99);
                        } else {
                            mApp.mCurrTran.setIcResultRsp(ret1);
                        }

                        handler1.sendEmptyMessage(TRANSACTION_RESULT);
                    }

                    else if (msg.what == CALL_BACK) {
                        // Reached from ProcIcc when the application list fails with -1, -2, -4 or
                        // -6. The app gets the fixed code -70001 instead of the kernel code.
                        Intent icIntent = new Intent();
                        icIntent.putExtra("state", "PBOC");
                        icIntent.putExtra("code", -70001);
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, icIntent);
                    } else if (msg.what == QUERY_BALANCE) {
                        // A negative balance is treated as an error code and passed to onError.
                        int balance = mPosEmv.EmvReadEcBalance();
                        LogUtil.si(getClass(), "balance:" + balance);
                        if (balance >= 0) {
                            LogUtil.si(getClass(), "获取电子现金货币代码及第二货币信息");
                            LogUtil.si(getClass(), "Obtain electronic cash currency code and second currency information");
                            OutputECBalance info2 = new OutputECBalance(new Intent());
                            byte[] tagbytes = null;
                            // Tag 9F51 is read through the external card reader when one is
                            // present, and through comService otherwise.
                            if (Property.getInstance().isCardReaderExist()) {
                                tagbytes = comService.getInstance().cardReader.EmvGetDataIcc(0x9f51);
                            } else {
                                tagbytes = comService.getInstance().EmvGetData(0x9f51);
                            }
                            if (tagbytes != null) {
                                LogUtil.si(getClass(), "9F51tagbytes:" + BCDHelper.hex2DebugHexString(tagbytes, tagbytes.length));
                                info2.setECBalance(BCDHelper.bcdToString(tagbytes, 0, tagbytes.length), balance);
                            } else {
                                LogUtil.si(getClass(), "9F51获取为null");
                                LogUtil.si(getClass(), "9F51 gets null");
                                // With no tag, the fixed currency text "0156" is sent together
                                // with the balance.
                                info2.setECBalance("0156", balance);
                            }
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadECBalance,
                                    info2.getIntent());
                        } else {
                            Intent icIntent = new Intent();
                            icIntent.putExtra("state", "PBOC");
                            icIntent.putExtra("code", balance);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, icIntent);
                           
                        }

                    } else if (msg.what == QUERY_DETAILS) {
                        OutputOfflineRecord info2 = new OutputOfflineRecord(new Intent());
                        LogUtil.si(getClass(), "开始读取交易明细数据");
                        LogUtil.si(getClass(), "Start reading the trading details");
                        LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);
                        // Up to ten log records are stored at output indices 0 to count-1, and the
                        // count is set after them.
                        List<String> listString = getLastTenDetailInquiryInfo();
                        int count = listString.size();
                        int i = 0;
                        while (i < count) {
                            info2.addRecord(i, listString.get(i));
                            i++;
                        }

                        info2.setRecordSize(count);

                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onReadCardOfflineRecord,
                                info2.getIntent());
                    } else if (msg.what == TRANSACTION_RESULT) {

                        // Each tag is turned into hex text when it is present and left null
                        // otherwise, so missing tags become null extras.
                        byte[] buf = mPosEmv.EmvGetTlvData(0x95);
                        String TVR = null;
                        if (buf != null) {
                            TVR = BCDHelper.bcdToString(buf, 0, buf.length);
                        }

                        byte[] buf1 = mPosEmv.EmvGetTlvData(0x9B);
                        String TSI = null;
                        if (buf1 != null) {
                            TSI = BCDHelper.bcdToString(buf1, 0, buf1.length);
                        }
                        byte[] buf2 = mPosEmv.EmvGetTlvData(0x9F26);
                        String ApplicationCryptogram = null;
                        if (buf2 != null) {
                            ApplicationCryptogram = BCDHelper.bcdToString(buf2, 0, buf2.length);
                        }
                        byte[] buf3 = mPosEmv.EmvGetTlvData(0x84);
                        String DFName = null;
                        if (buf3 != null) {
                            DFName = BCDHelper.bcdToString(buf3, 0, buf3.length);
                        }
                        byte[] buff4 = mPosEmv.EmvGetTlvData(0x9F36);
                        String ATC = null;
                        if (buff4 != null) {
                            ATC = BCDHelper.bcdToString(buff4, 0, buff4.length);
                        }

                        byte[] buff5 = mPosEmv.EmvGetTlvData(0x50);
                        String APPLabel = null;
                        if (null != buff5) {
                            try {
                                // The application label and the preferred name are decoded as GBK.
                                // A decoding failure leaves them null.
                                APPLabel = new String(buff5, "GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        byte[] buff6 = mPosEmv.EmvGetTlvData(0xFF21);
                        String APPPref = null;
                        if (null != buff6) {
                            try {
                                APPPref = new String(buff6, "GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        byte[] buff7 = mPosEmv.EmvGetTlvData(0x9F10);
                        String IAD = null;
                        if (null != buff7) {
                            IAD = BCDHelper.bcdToString(buff7, 0, buff7.length);
                        }
                        byte[] buff8 = mPosEmv.EmvGetTlvData(0x82);
                        String aip = null;
                        if (null != buff8) {
                            aip = BCDHelper.bcdToString(buff8, 0, buff8.length);
                        }
                        byte[] buff9 = mPosEmv.EmvGetTlvData(0x5f34);
                        String csn = null;
                        if (null != buff9) {
                            csn = BCDHelper.bcdToString(buff9, 0, buff9.length);
                        }
                        byte[] buff10 = mPosEmv.EmvGetTlvData(0x9F37);
                        String unprnum = null;
                        if (null != buff10) {
                            unprnum = BCDHelper.bcdToString(buff10, 0, buff10.length);
                        }
                        byte[] buff11 = mPosEmv.EmvGetTlvData(0x9F34);
                        String cvmresult = null;
                        if (null != buff11) {
                            cvmresult = BCDHelper.bcdToString(buff11, 0, buff11.length);
                        }
                        byte[] buff12 = mPosEmv.EmvGetTlvData(0x9F33);
                        String termcap = null;
                        if (null != buff12) {
                            termcap = BCDHelper.bcdToString(buff12, 0, buff12.length);
                        }
                        LogUtil.si(getClass(), "  ### PENG ###   mApp.mCurrTran.getIcResult() :"
                                + mApp.mCurrTran.getIcResult());
                        // The callback is routed by comparing the exact text that ProcErr returns:
                        // "approval" sends 513, "refund denial" sends 519 and "Transaction
                        // rejection" sends 514. Any other text sends 516, and each of the last
                        // three carries the last stored kernel error code.
                        if (mApp.mCurrTran.getIcResult().equals("approval")) {
                            Intent intent = new Intent();
                            intent.putExtra("TC", ApplicationCryptogram);
                            intent.putExtra("TVR", TVR);
                            intent.putExtra("AID", DFName);
                            intent.putExtra("ATC", ATC);

                            intent.putExtra("TSI", TSI);
                            LogUtil.si(getClass(), "APP_LABEL = " + APPLabel);
                            intent.putExtra("APP_LABEL", APPLabel);
                            intent.putExtra("APN", APPPref);
                            intent.putExtra("IAD", IAD);
                            intent.putExtra("AIP", aip);
                            intent.putExtra("CSN", csn);
                            intent.putExtra("Unpr Num", unprnum);
                            intent.putExtra("CVMR", cvmresult);
                            intent.putExtra("Term Cap", termcap);
                            OutputPBOCResult info2 = new OutputPBOCResult(intent);
                            info2.setResult(0);

                            byte[] tmp = mPosEmv.EmvGetTlvData(0x9F26);
                            if (tmp != null) {
                                LogUtil.si(getClass(), "0x9F26[outdata]:" + tmp);
                                // Only the first 8 bytes of the cryptogram go into the TC data.
                                info2.setTCData(BCDHelper.bcdToString(tmp, 0, 8));
                            }
                            
                            LogUtil.si(getClass(), "[getIssuerScript]:"
                                    + mApp.mCurrTran.getIssuerScript());
                            if (mApp.mCurrTran.getIssuerScript() != null) {
                                info2.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0,
                                        mApp.mCurrTran.getIssuerScript().length));
                            }

                            LogUtil.si(getClass(), "onTransactionResult----11");

                            // The reversal field is rebuilt from the current kernel tags rather
                            // than taken from field55.
                            byte[] f55 = setReverseF55();
                            info2.setReversalData(BCDHelper.bcdToString(f55, 0, f55.length));

                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult,
                                    513, info2.getIntent());

                        } else if (mApp.mCurrTran.getIcResult().equals("refund denial")) {

                            PbocCallbackHandler
                                    .getInstence()
                                    .notifyResult(
                                            8,
                                            519,
                                            new Intent().putExtra("code", ServiceManager.getInstence().getPboc()
                                                    .getLastErrorCode()));
                        } else if (mApp.mCurrTran.getIcResult().equals("Transaction rejection")) {
                            PbocCallbackHandler
                                    .getInstence()
                                    .notifyResult(
                                            8,
                                            514,
                                            new Intent().putExtra("code", ServiceManager.getInstence().getPboc()
                                                    .getLastErrorCode()));
                        } else {
                            PbocCallbackHandler
                                    .getInstence()
                                    .notifyResult(
                                            8,
                                            516,
                                            new Intent().putExtra("code", ServiceManager.getInstence().getPboc()
                                                    .getLastErrorCode()));
                        }
                    }
                } catch (Exception e) {

                    LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());

                    LogUtil.se(getClass(), "PBOC process error" + e.getMessage());

                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
                }

            }
        };

    }

    /**
     * Prepares the kernel for a new card session: card type, term info, capabilities, merchant
     * name, pre-processing with the amount, and the application list. It then moves to SELECT_APP,
     * or ends with an error.
     */
    public void ProcIcc() {
        int iiret;
        PosEmvParam pstEmvPara = null;

        LogUtil.si(getClass(), "cardType :" + cardType);

        // Only when the property is on: card types 2, 3 and 4 are passed through, and any other
        // value, including the default 0, is sent as 1.
        if(Property.getInstance().ifSupportCardType) {
					if (4 == cardType) {
							mPosEmv.EmvSetCardType(4);
					} else if (3 == cardType) {
							mPosEmv.EmvSetCardType(3);
					} else if (2 == cardType) {
							mPosEmv.EmvSetCardType(2);
					} else {
							mPosEmv.EmvSetCardType(1);
					}
        }

        mPosEmv.EmvSetTransChannel(1);
        // Fetched once and kept. Every later transaction overwrites the flags set below on the
        // same object.
        if (null == termInfo) {
            termInfo = mPosEmv.EmvGetTermInfo();
        }
        if (mApp.mCurrTran.isbForceOnline()) {
            termInfo.bForcedOnline = 1;
        } else {
            termInfo.bForcedOnline = 0;
        }

        if (mApp.mCurrTran.isbSupportEc()) {
            termInfo.bTermEcSpt = 1; // SDK 识别为具备此功能
        } else {
            termInfo.bTermEcSpt = 0;
        }

        termInfo.bSurportPSESel = 1;
        termInfo.bBypassPIN = 1;

        // Each block below assigns bTransType again, so the last block that applies wins. For
        // example, type 261 with other amount "0" is set to -110 by the switch and then to 2 by
        // the goods check; nothing later matches, so 2 is what the kernel gets.
        if (GlobalTransData.getInstance().ifEMV_LOAD_SPEC) {
            termInfo.bTransType = -109;
        } else if (GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC) {
            termInfo.bTransType = -108;
        }
        termInfo.bHolderConfirm = 1;

        switch (mApp.mCurrTran.getType()) {
            case 261:
                termInfo.bTransType = -110;
                break;
            case 283:
                termInfo.bTransType = 16;
                break;
            case 287:
            case 290:
                termInfo.bTransType = -111;
                break;
            case 288:
                termInfo.bTransType = -109;
                break;
            case 289:
                termInfo.bTransType = -108;
                break;
            default:
                break;
        }
        // A null or non-numeric other amount makes Long.parseLong throw NumberFormatException.
        // When ProcIcc runs from the PBOC_INIT message, that exception becomes onError 170.
        if (Long.parseLong(mApp.mCurrTran.getOtherAmt()) <= 0) {
            LogUtil.si(getClass(), "交易类型 EMV_GOODS");
            termInfo.bTransType = 2;
        } else {
            LogUtil.si(getClass(), "交易类型 EMV_CASHBACK");
            termInfo.bTransType = 8;
        }

        // These type checks come last, so they override the goods or cashback choice. For example,
        // type 294 ends as -80, and type 260 ends as -107 for card type 2 and -106 for any other.
        if ((260 == mApp.mCurrTran.getType())) {
            if (cardType == 2) {
                termInfo.bTransType = -107;
            } else {
                termInfo.bTransType = -106;
            }
        } else if ((291 == mApp.mCurrTran.getType())) {
            termInfo.bTransType = 1;
        } else if ((283 == mApp.mCurrTran.getType())
                || (293 == mApp.mCurrTran.getType())) {
            termInfo.bTransType = 16;
        } else if ((294 == mApp.mCurrTran.getType())) {
            termInfo.bTransType = -80;
        } else if ((295 == mApp.mCurrTran.getType())) {
            termInfo.bTransType = 8;
        } else if ((296 == mApp.mCurrTran.getType())) {
            termInfo.bTransType = -79;
        }

        LogUtil.si(getClass(), "设置到EMV内核的termInfo1:" + termInfo.toString());

        LogUtil.si(getClass(), "Set to termInfo1 in the EMV kernel:" + termInfo.toString());

        // In SDK mode the whole termInfo is pushed. In the other mode only bTransType reaches the
        // kernel, and setTransType swaps the cached termInfo for the kernel's own copy.
        if(Property.getInstance().ifEmvParamSetBySdk) {
				mPosEmv.EmvSetTermInfo(termInfo);
        } else {
        		setTransType(termInfo.bTransType);
        }

        LogUtil.si(getClass(), "termInfo1.bTransType:" + termInfo.bTransType);

        LogUtil.si(getClass(), "终端参数1:" + mPosEmv.EmvGetTermInfo().toString());

        LogUtil.si(getClass(), "The terminal parameters1:" + mPosEmv.EmvGetTermInfo().toString());

        // The terminal parameters are changed on the object the kernel returns. In SDK mode they
        // are written back below with EmvSetTermPara.
        pstEmvPara = mPosEmv.EmvGetTermPara();
        pstEmvPara.ExCapability[3] |= 0x40;

        // terminal capabilities: card data input / CVM / security
        pstEmvPara.Capability[0] = (byte) 0xE0;

        // The two values differ only in bit 0x10 (0xF9 minus 0xE9), which is set when enciphered
        // PIN is supported.
        if(Property.getInstance().ifSupportEncPinVerify) {
        	 pstEmvPara.Capability[1] = (byte) 0xF9;
        }
        else {
        	pstEmvPara.Capability[1] = (byte) 0xE9;
        }

        
        pstEmvPara.Capability[2] = (byte) 0xC8;

        String merchantName = mApp.mTerm.getMerchantName();
        byte[] pszBuf = null;
        try {
            // gb2312 bytes are copied into MerchName, cut to the length of that array.
            // A null merchant name throws here.
            pszBuf = merchantName.getBytes("gb2312");

            // The zero fill clears any longer name left in the array from before, so no old bytes
            // follow the new name.
            Arrays.fill(pstEmvPara.MerchName, (byte) 0);
            System.arraycopy(pszBuf, 0, pstEmvPara.MerchName,
                    0, Math.min(pszBuf.length, pstEmvPara.MerchName.length));
            if(Property.getInstance().ifEmvParamSetBySdk) {
							mPosEmv.EmvSetTermPara(pstEmvPara);
            }
            LogUtil.si(getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());

            LogUtil.si(getClass(), "Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        LogUtil.si(getClass(), " 111 交易金额 mApp.mCurrTran.getAmt() : " + mApp.mCurrTran.getAmt());
        LogUtil.si(getClass(), " 111 transaction amount  mApp.mCurrTran.getAmt()  : " + mApp.mCurrTran.getAmt());

        // 根据选择的金额重新预处理
        String s1 = AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt());
        LogUtil.si(getClass(), "amtAfterProc : " + s1);
        // Pre-processing uses the same formatted amount that GPO later passes to EmvInputAmt. Its
        // return code is only stored, never checked.
        iiret = mPosEmv.EmvPreProc(s1);
        LogUtil.si(getClass(), "iiret  :" + iiret);

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // Reset on every run so that one log query does not turn the next transaction into a log
        // read.
        readlog = 0;

        if (mApp.mCurrTran.getType() == 281) {
            readlog = 1;
            iLogIndex = 0;

        }

        LogUtil.si(getClass(), "readlog = " + readlog);
        LogUtil.si(getClass(), "EmvGetAppListNum() = " + mPosEmv.EmvGetAppListNum());
        iiret = mPosEmv.EmvCreateAppList(readlog);
        LogUtil.si(getClass(), "mPosEmv.EmvCreateAppList() >>>> ret :" + iiret);

        try {
            ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
        } catch (Exception e3) {
            e3.printStackTrace();
        }

        // Only a negative return stops here. -1, -2, -4 and -6 go to the CALL_BACK error and any
        // other negative code goes to the result step; both store ProcErr's text first.
        if (iiret < 0) {
            if ((iiret == -1)
                    || (iiret == -2)
                    || (iiret == -6)
                    || (iiret == -4)) {
                LogUtil.si(getClass(), "pls use the magcard");
                mApp.mCurrTran.setIcResult(ProcErr(iiret));
                mApp.mCurrTran.setIcResultRsp(iiret);
                handler1.sendEmptyMessage(CALL_BACK);

            } else {
                mApp.mCurrTran.setIcResult(ProcErr(iiret));
                mApp.mCurrTran.setIcResultRsp(iiret);
                handler1.sendEmptyMessage(TRANSACTION_RESULT);

            }
            return;
        }

        // Lets doAppSel auto-select a single application only on this first pass. A failed
        // CREATE_APP clears it.
        firstSel = true;
        handler1.sendEmptyMessage(SELECT_APP);
    }

    /**
     * Cleared when a manual selection fails, so a single-application list is shown to the user
     * instead of being selected again automatically.
     */
    private boolean firstSel = false;

    /**
     * Auto-selects index 0 when exactly one application is listed on the first pass. Otherwise it
     * fills provinces and sends the names to the app. The app's choice comes back through
     * setIUserSel, and CREATE_APP then performs the selection.
     */
    public void doAppSel() { // 出现应用选择界面
        try {
            int appnum;
            appnum = mPosEmv.EmvGetAppListNum();
            LogUtil.si(getClass(), "appnum = " + appnum);

            PosEmvAppList[] applist = null;
            byte[] buff = new byte[100];
            // An empty list ends with onError code -6 and result text "The application list does
            // not exist".
            if (appnum == 0) {
                LogUtil.se(getClass(), "no app in Applist");
                mApp.mCurrTran.setIcResult("The application list does not exist");

                Intent temp = new Intent();
                temp.putExtra("state", "PBOC");
                temp.putExtra("code", -6);

                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, temp, null);
                return;
            } else if ((appnum == 1) && firstSel) {
                int ret;

                if (readlog == 0) {
                    ret = mPosEmv.EmvSelectApp(0, 0);
                } else {
                    ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
                }

                try {
                    ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }

                // Selection errors are passed to onError with their own kernel code. -4, -5 and
                // every other non-zero code all end up this way.
                if (ret == -4) {
                    Intent temp = new Intent();
                    temp.putExtra("state", "PBOC");
                    temp.putExtra("code", -4);

                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, temp, null);
                } else if (ret == -5) {
                    Intent temp = new Intent();
                    temp.putExtra("state", "PBOC");
                    temp.putExtra("code", -5);

                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, temp, null);
                } else if (ret != 0) {
                    Intent temp = new Intent();
                    temp.putExtra("state", "PBOC");
                    temp.putExtra("code", ret);

                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, temp, null);
                } else {
                    // The auto-select path does not set iUseSel. It reports the AID of entry 0 and
                    // goes straight to the amount step.
                    applist = mPosEmv.EmvGetReadyAppList();
                    PbocCallbackHandler.getInstence().notifyResultSynchronized(PbocCallbackHandler.onFindSelectAid,
                            BCDHelper.bcdToString(applist[0].AID, 0, applist[0].AidLen));
                    handler1.sendEmptyMessage(REQUEST_AMT);
                }
                return;
            }
            // Only logs which list entries start with the 5-byte prefix; the entries shown to the
            // user are not affected.
            applist = mPosEmv.EmvGetReadyAppList();
            if (applist != null) {
                LogUtil.si(getClass(), "EMV_APPLIST-------1");
                for (int i = 0; i < applist.length; i++) {
                    if ("A000000333".equals(BCDHelper.bcdToString(applist[i].AID, 0, 5))) {
                        LogUtil.si(getClass(), "EMV_APPLIST(i = " + i + ")");
                    }
                }
            }

            for (int k = 0; k < 32; k++) {
                provinces[k] = null;
            }

            for (int i = 0; i < appnum; i++) {
                Arrays.fill(buff, (byte) 0x00);

                String tmpstr = mPosEmv.EmvGetAppName(i);

                LogUtil.si(getClass(), "EmvGetAppName(i = " + i + ") name:" + tmpstr);

                if (tmpstr == null) {
                    // An application with no name is shown as the default text followed by its
                    // index. For example, index 1 gives "Default setting:application 1".
                    provinces[i] = "Default setting:application " + Integer.toString(i);

                } else {
                    provinces[i] = tmpstr;
                }
            }
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onSelectApplication, getAppList2());

        } catch (Exception e) {
            LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 170);
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
        }

    }

    /**
     * Returns one entry per ready application: the AID as hex of AidLen bytes and the label from
     * the trimmed AppName bytes. A null kernel list gives an empty list.
     */
    public List<PaymentApplication> getPaymentApplication() {
        int i = 0;

        PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();

        List<PaymentApplication> pas = new ArrayList<PaymentApplication>();
        PaymentApplication pa;
        if (applist != null) {
            for (i = 0; i < applist.length; i++) {
                pa = new PaymentApplication();
                pa.AID = BCDHelper.bcdToString(applist[i].AID, 0, applist[i].AidLen);
                pa.label = new String(BCDHelper.trim(applist[i].AppName));
                LogUtil.si(getClass(), "getPaymentApplication-------AID:" + pa.AID);
                LogUtil.si(getClass(), "getPaymentApplication-------label:" + pa.label);
                pas.add(pa);
            }
        }

        return pas;
    }

    /**
     * Copies the names up to the first null. For example, slots "A", "B", null give an array of
     * length 2, and 32 filled slots give all 32.
     */
    public String[] getAppList() {

        int i = 0;
        for (i = 0; i < provinces.length; i++) {
            if (provinces[i] == null) {
                break;
            }
        }

        String[] appList = new String[i];

        for (int j = 0; j < appList.length; j++) {
            appList[j] = provinces[j];

        }

        return appList;
    }

    /**
     * Returns the same names as getAppList, as a List, which doAppSel passes to
     * onSelectApplication.
     */
    public List<String> getAppList2() {
        LogUtil.si(getClass(), "准备传递Applist---21");
        LogUtil.si(getClass(), "Prepare to pass the Applist---21");

        List<String> list = new ArrayList<String>();

        int i = 0;
        for (i = 0; i < provinces.length; i++) {
            if (provinces[i] == null) {
                break;
            }
        }
        LogUtil.si(getClass(), "准备传递Applist---22" + " i = " + i);
        LogUtil.si(getClass(), "Prepare to pass the Applist---22" + "  i = " + i);
        for (int j = 0; j < i; j++) {
            LogUtil.si(getClass(), "provinces[i] = " + provinces[j]);
            list.add(provinces[j]);

        }
        LogUtil.si(getClass(), "准备传递Applist---23");

        LogUtil.si(getClass(), "Prepare to pass the Applist---23");

        return list;
    }

    /**
     * 获取最近10次明细数据
     */
    private List<String> getLastTenDetailInquiryInfo() {
        LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");

        int i = 0;
        String temp = null;
        List<String> list = new ArrayList<String>();
        // Log records are read by index 1 to 10; a thrown read ends the list like a missing
        // record.
        for (i = 1; i < 11; i++) {

            try {
                temp = mPosEmv.EmvReadCardLog(i);

            } catch (Exception e) {

                LogUtil.si(getClass(), "读取日志出现异常 = " + e.getMessage());
                LogUtil.si(getClass(), "The read log appears an exception = " + e.getMessage());
                temp = null;
            }

            LogUtil.si(getClass(), "%%%5pboc读取数据:" + temp);
            LogUtil.si(getClass(), "%%%5pboc Reading data:" + temp);
            if (null == temp) {
                LogUtil.si(getClass(), "log is null ....");

                break;
            } else {
                list.add(temp);
            }

        }
        LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");

        return list;

    }

    /**
     * The returned texts are also keys: TRANSACTION_RESULT picks its callback by comparing against
     * "approval", "refund denial" and "Transaction rejection", so changing a text changes the
     * routing. Codes 0 and 5 both approve, and any unlisted code gives "Trading terminates", which
     * routes to 516.
     */
    public String ProcErr(int ret) {

        LogUtil.si(getClass(), "in ProcErr,ret=" + ret);

        switch (ret) {
            case 0:
            case 5:
                return "approval";
            case -1:
                return "Read card error, please use the magnetic stripe card to operate";
            case -2:
                return "IC card command error, transaction terminated";
            case -3:
                return "The IC card has been locked and the transaction terminated";
            case -5:
                return "Application locked";
            case -6:
                return "No application is found, please use the magnetic stripe card for operation";
            case -7:
                return "The transaction was cancelled and the transaction terminated";
            case -8:
                return "Timeout, trade terminates";
            case -10:
                return "Trading is not acceptable";
            case -11:
                return "Transaction rejection";
            case -36:
                return "refund denial";

            case -19:

                return "No transaction log";

            case -20:

                return "The record file does not exist";

            case -4:
            case -9:
            case -29:
                LogUtil.si(getClass(), " %%%% 发生错误，交易终止");
                LogUtil.si(getClass(), " %%%% An error occurred and the transaction terminated");
                return "An error occurred and the transaction terminated";

            case -70004:
                return "The card was blacklisted";

            case -70022:
                return "The balance was insufficient and the transaction failed";

        }
        return "Trading terminates";
    }

    /**
     * Only for the "approval" result does it fill the given intent: result 0, the first 8
     * cryptogram bytes, the issuer script and the reversal field. The reversal field is written as
     * ASCII hex through BCDASCII at two characters per byte, for example 5 bytes give 10
     * characters. Other results leave the intent untouched.
     */
    public void retResults(Intent intent) {

        byte[] buf = mPosEmv.EmvGetTlvData(0x95);
        String TVR = BCDHelper.bcdToString(buf, 0, 5);

        byte[] buf1 = mPosEmv.EmvGetTlvData(0x9B);
        String TSI = BCDHelper.bcdToString(buf1, 0, 2);

        LogUtil.si(getClass(), "  ### PENG ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
        if (mApp.mCurrTran.getIcResult().equals("approval")) {
            OutputPBOCResult info2 = new OutputPBOCResult(intent);
            info2.setResult(0);
            info2.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x9F26), 0, 8));
            // The issuer script is set only when the kernel returned a script result.
            if (mApp.mCurrTran.getIssuerScript() != null) {
                info2.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
            }

            byte[] f55 = setReverseF55();
            byte[] rawBuf = new byte[(f55.length * 2)];
            BCDASCII.fromBCDToASCII(f55, 0, rawBuf, 0, rawBuf.length, true); // BCD转ASCII
            info2.setReversalData(new String(rawBuf, 0, rawBuf.length));
        }
    }

    /**
     * Lets callers post step messages, for example after they have answered a callback or stored
     * the host reply.
     */
    public Handler getHandler() {
        return handler1;
    }

    /**
     * Keeps the last two lowercase hex digits. For example, 5 gives "005" and then "05", 0x1AB
     * gives "ab", and -1 gives "ff".
     */
    public String i2hexStr(int b) {
        String t = "00" + Integer.toHexString(b);
        return t.substring(t.length() - 2);
    }

    /**
     * Builds field 55 as TLV in a 256-byte buffer. Each TLVAppend returns the next free offset,
     * which is fed into the next call. Several tags use a fixed length and others use the full tag
     * length. The block is then trimmed, logged and stored in field55. Unlisted types return -1
     * and change nothing.
     */
    public int setF55_BILL() {
        LogUtil.si(getClass(), "setF55_BILL...");

        int funType = mApp.mCurrTran.getType();
        byte[] f55 = new byte[256];
        int f55len = 0;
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
            case 291:
            case 292:
            case 293:
            case 294:
            case 295:
            case 296:
                break;
            default:
                return -1;
        }
        LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);
        byte[] buf = mPosEmv.EmvGetTlvData(0x9F26);
        int offset = 0;
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(buf, buf.length));
            // The first tag is written at offset 0. If 9F26 is missing, the next tag starts at
            // offset 0 instead.
            offset = AppUtil.TLVAppend((short) 0x9f26, buf, 0, f55, 0, 8);
        }
        buf = mPosEmv.EmvGetTlvData(0x9F10);
        byte[] iadbuf = null;
        if (buf != null) {
            iadbuf = buf;
            LogUtil.siicdata(getClass(), "0x9F10[IAD]:" + BCDHelper.bcdToString(iadbuf, 0, iadbuf.length));
            offset = AppUtil.TLVAppend((short) 0x9f10, iadbuf, 0, f55, offset, iadbuf.length);
        }
        buf = mPosEmv.EmvGetTlvData(0x9f27);
        if (buf != null) {
            LogUtil.siicdata(getClass(), "1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(buf, 0, buf.length));
            offset = AppUtil.TLVAppend((short) 0x9f27, buf, 0, f55, offset, 1);

        } else if (iadbuf != null) {
            buf = new byte[1];
            buf[0] = transCID(iadbuf[4]); // iadbuf
                                          // 采用index4为默认值
            LogUtil.siicdata(getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x9f27, buf, 0, f55, offset, 1);
        }

        buf = mPosEmv.EmvGetTlvData(0x9F37); // 未预知数
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9F37[unpredNum]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            // insert 9F37
            offset = AppUtil.TLVAppend((short) 0x9f37, buf, 0, f55, offset, 4);
        }

        buf = mPosEmv.EmvGetTlvData(0x9F36); // ATC
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9F36[ATC]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x9f36, buf, 0, f55, offset, 2);
        }
        buf = mPosEmv.EmvGetTlvData(0x95); // TVR
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x95[TVR]:" + BCDHelper.bcdToString(buf, 0, buf.length));
            offset = AppUtil.TLVAppend((short) 0x95, buf, 0, f55, offset, 5);
        }

        buf = mPosEmv.EmvGetTlvData(0x9A); // date
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9A[transDate]: "
                            + BCDHelper.hex2DebugHexString(buf, buf.length));

            offset = AppUtil.TLVAppend((short) 0x9a, buf, 0, f55, offset, 3);
        }
        buf = mPosEmv.EmvGetTlvData(0x9C); // transType
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9C[transType]:" + BCDHelper.bcdToString(buf, 0, buf.length));
            offset = AppUtil.TLVAppend((short) 0x9c, buf, 0, f55, offset, 1);
        }
        buf = mPosEmv.EmvGetTlvData(0x9f02); // transAmount
        // With no amount tag, nothing is appended for 9F02. The placeholder bytes assigned here
        // are never written into the block.
        if (buf == null) {
            LogUtil.siicdata(getClass(), "0x9F02 is null");
            String amt = "000000";
            buf = amt.getBytes();
        } else {

            LogUtil.siicdata(getClass(), "0x9F02[transAmount]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x9f02, buf, 0, f55, offset, 6);
        }
        buf = mPosEmv.EmvGetTlvData(0x5F2A); // currencyCode
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x5F2A[currencyCode]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x5f2a, buf, 0, f55, offset, 2);
        }
        buf = mPosEmv.EmvGetTlvData(0x82); // appInter
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x82[appInter]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x82, buf, 0, f55, offset, 2);
        }

        buf = mPosEmv.EmvGetTlvData(0x9f1a); // terCounCode
        if (buf != null) {
            LogUtil.siicdata(getClass(), "0x9F1A[terCounCode]:" + BCDHelper.bcdToString(buf, 0, buf.length));

            offset = AppUtil.TLVAppend((short) 0x9f1a, buf, 0, f55, offset, 2);
        }

        buf = mPosEmv.EmvGetTlvData(0x9f03); // amountOther
        // A missing other-amount tag is replaced by six zero bytes, so 9F03 is always present in
        // the block.
        if (buf == null) {
            buf = new byte[6];
        }
        LogUtil.siicdata(getClass(), "0x9F03[amountOther]:" + BCDHelper.bcdToString(buf, 0, buf.length));

        offset = AppUtil.TLVAppend((short) 0x9f03, buf, 0, f55, offset, 6);
        buf = mPosEmv.EmvGetTlvData(0x9f33); // terCapab
        LogUtil.siicdata(getClass(), "0x9F33[terCapab]:" + BCDHelper.bcdToString(buf, 0, buf.length));

        offset = AppUtil.TLVAppend((short) 0x9f33, buf, 0, f55, offset, 3);

        // Logging only; nothing in this block is added to field 55.
        if (LogUtil.ifShowLog) {
            buf = mPosEmv.EmvGetTlvData(0x57); // track2
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x57 len:" + buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x8A); // resCode
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x8A:" + BCDHelper.bcdToString(buf, 0, buf.length));
            }

            buf = mPosEmv.EmvGetTlvData(0x9B);
            String TSI = null;
            if (buf != null) {
                TSI = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "tsi:" + TSI);

            buf = mPosEmv.EmvGetTlvData(0x9F26);
            String ApplicationCryptogram = null;
            if (buf != null) {
                ApplicationCryptogram = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "tc:" + ApplicationCryptogram);

            buf = mPosEmv.EmvGetTlvData(0x84);
            String DFName = null;
            if (buf != null) {
                DFName = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "aid:" + DFName);

            buf = mPosEmv.EmvGetTlvData(0x9F36);
            String ATC = null;
            if (buf != null) {
                ATC = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "atc:" + ATC);

            buf = mPosEmv.EmvGetTlvData(0x50);
            String APPLabel = null;
            if (null != buf) {
                try {
                    APPLabel = new String(buf, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.siicdata(getClass(), "applabel:" + APPLabel);

            buf = mPosEmv.EmvGetTlvData(0xFF21);
            String APPPref = null;
            if (null != buf) {
                try {
                    APPPref = new String(buf, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.siicdata(getClass(), "apn:" + APPPref);

            buf = mPosEmv.EmvGetTlvData(0x9F10);
            String IAD = null;
            if (null != buf) {
                IAD = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "iad:" + IAD);

            buf = mPosEmv.EmvGetTlvData(0x82);
            String aip = null;
            if (null != buf) {
                aip = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "aip:" + aip);

            buf = mPosEmv.EmvGetTlvData(0x5f34);
            String csn = null;
            if (null != buf) {
                csn = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "csn:" + csn);

            buf = mPosEmv.EmvGetTlvData(0x9F37);
            String unprnum = null;
            if (null != buf) {
                unprnum = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "unprnum:" + unprnum);

            buf = mPosEmv.EmvGetTlvData(0x9F34);
            String cvmresult = null;
            if (null != buf) {
                cvmresult = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "cvmr:" + cvmresult);

            buf = mPosEmv.EmvGetTlvData(0x9F33);
            String termcap = null;
            if (null != buf) {
                termcap = BCDHelper.bcdToString(buf, 0, buf.length);
            }
            LogUtil.siicdata(getClass(), "termcap:" + termcap);
        }

        // EC transactions add their own tags, including the 9F74 auth code, and always an 8A tag
        // that defaults to the bytes of "Y1". Other transactions instead add 9F34 (three zero
        // bytes by default) plus the issuer data 91, 71, 72 and DF31 when present.
        if (mApp.mCurrTran.isbEcBusiness() == true) { // 电子现金
            buf = mPosEmv.EmvGetTlvData(0x9F1E); // terSerialNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f1e, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x84); // DFname
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x84, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x9F09); // appVerNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f09, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9F41); // transSqnNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f41, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9F34); // cvmResult
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f34, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9F35); // terMagType
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f35, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9f74); // electron cash auth code
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F74[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f74, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9f63); // CPU charact
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f63, buf, 0, f55, offset, buf.length);
            }

            // end of EC
            buf = mPosEmv.EmvGetTlvData(0x8a); // auth resp tag
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x8a, buf, 0, f55, offset, 2);
            } else {
                offset = AppUtil.TLVAppend((short) 0x8a,
                        "Y1".getBytes(), 0, f55, offset, 2);
            }

        } else { // normal credit or dual card
            buf = mPosEmv.EmvGetTlvData(0x9F34); // cvmResult
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f34, buf, 0, f55, offset, buf.length);
            } else {
                offset = AppUtil.TLVAppend((short) 0x9f34,
                        new byte[3], 0, f55, offset, 3);
            }
            buf = mPosEmv.EmvGetTlvData(0x9F35); // terMagType
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f35, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x9F1E); // terSerialNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f1e, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x84); // DFname
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x84, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x9F09); // appVerNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f09, buf, 0, f55, offset, buf.length);
            }
            buf = mPosEmv.EmvGetTlvData(0x9F41); // transSqnNum
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f41, buf, 0, f55, offset, buf.length);
            }

            buf = mPosEmv.EmvGetTlvData(0x91); // Issuer Authentication Data
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x91[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x91, buf, 0, f55, offset, buf.length);

            }

            buf = mPosEmv.EmvGetTlvData(0x71); // Issuer Script Template 1
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x71[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x71, buf, 0, f55, offset, buf.length);

            }

            buf = mPosEmv.EmvGetTlvData(0x72); // Issuer Script Template 2
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x72[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x72, buf, 0, f55, offset, buf.length);

            }

            buf = mPosEmv.EmvGetTlvData(0xDF31);
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0xDF31[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0xDF31, buf, 0, f55, offset, buf.length);

            }

            buf = mPosEmv.EmvGetTlvData(0x9f63); // CPU charact
            if (buf != null) {
                LogUtil.siicdata(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(buf, 0, buf.length));
                offset = AppUtil.TLVAppend((short) 0x9f63, buf, 0, f55, offset, buf.length);
            }
        }

        // The block is cut to the bytes actually written, then replaces any earlier field55.
        f55len = offset;
        byte[] tmp = new byte[f55len];
        System.arraycopy(f55, 0, tmp, 0, tmp.length);

        f55 = tmp;
        LogUtil.si(getClass(), "Field55: " + BCDHelper.hex2DebugHexString(f55, f55.length));
        parseF55(f55);

        field55 = new FieldInfo();
        field55.isSet = true;
        field55.content = f55;
        field55.contentLen = f55.length;

        return 0;
    }

    /**
     * Walks the block for logging. From its use, TLVParse returns the tag, the value start and the
     * value length, and the next entry starts at value start plus length. An entry that would run
     * past the end is not logged.
     */
    public int parseF55(byte[] f55) {
        LogUtil.si(getClass(), "parseF55 ..");
        LogUtil.si(getClass(), "F55 len = " + f55.length);

        int offset = 0;
        while (offset < f55.length) {
            short[] result = AppUtil.TLVParse(f55, offset);
            if ((result != null) && (result.length == 3)) {
                if (f55.length >= (result[1] + result[2])) {
                    byte[] data = new byte[result[2]];
                    System.arraycopy(f55, result[1], data, 0, result[2]);

                    LogUtil.si(getClass(), "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(result[0]), false) + "]["
                                    + result[2] + "][" + StringUtil.toHexString(data) + "]");

                    offset = result[1] + result[2];
                }
            }
        }

        return 0;
    }

    public int getOnlineResult() {
        return onlineResult;
    }

    public void setOnlineResult(int onlineResult) {
        this.onlineResult = onlineResult;
    }

    /**
     * 设置冲正域55
     */
    public byte[] setReverseF55() {
        LogUtil.si(getClass(), "setReverseF55 ....");

        byte[] f55tmp = new byte[256];
        int offset = 0;

        byte[] buf = mPosEmv.EmvGetTlvData(0x95); // TVR
        offset = AppUtil.TLVAppend((short) 0x95, buf, 0, f55tmp, offset, 5);

        buf = mPosEmv.EmvGetTlvData(0x9F1E); // terSerialNum
        if (buf != null) {
            offset = AppUtil.TLVAppend((short) 0x9f1e, buf, 0, f55tmp, offset, buf.length);
        }
        buf = mPosEmv.EmvGetTlvData(0x9F10); // IAD
        if (buf != null) {
            offset = AppUtil.TLVAppend((short) 0x9f10, buf, 0, f55tmp, offset, buf.length);
        }

        byte[] f55 = new byte[offset];
        System.arraycopy(f55tmp, 0, f55, 0, f55.length);

        LogUtil.si(getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(f55, f55.length));

        return f55;
    }


    /**
     * Fetches the kernel's term info again, so any changes on the previously cached termInfo
     * object are discarded, then sets only the transaction type and writes it back.
     */
    public void setTransType(byte bTransType) {
        termInfo = mPosEmv.EmvGetTermInfo();
        LogUtil.si(getClass(),"setTransType:" + bTransType);
        termInfo.bTransType = bTransType;
        mPosEmv.EmvSetTermInfo(termInfo);
    }

    /**
     * Replaces GlobalTransData's pinKey with the card's RSA PIN key. On failure it stores -9 as
     * the enciphered PIN result and returns -1; it returns 0 on success.
     */
    public int EmvGetEncPinRandom() {
		GlobalTransData.getInstance().pinKey = new PedRsaPinKey();
		if(0 != mPosEmv.EmvGetIccRsaPinKey(GlobalTransData.getInstance().pinKey)) {
			mPosEmv.EmvSetEncryPinResult(-9);
			return -1;
		}
		return 0;
    }
    /**
     * 转换 CID 数据
     */
    public byte transCID(byte b) {

        byte ret = 0;
        int i = b & 0x30;
        switch ((byte) (i >> 4)) {
            case 0x01:
                ret = 0x40;
                break;
            case 0x02:
                ret = (byte) (0x80 & 0xff);
                break;
            case 0x03:
                ret = 0x20;
                break;
            default:
                break;
        }
        return ret;
    }

}
