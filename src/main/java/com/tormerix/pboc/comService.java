/*
 * Drives card detection and the follow-on card flows for a payment terminal through a single
 * static event listener. SendMagCardInitCmd prepares the EMV core, registers the listener and
 * starts a search, either through CardReader or through PosEmvCoreManager with a device bitmask.
 * The one exception is an M1 search without a CardReader, which searchCardM1 runs by polling on
 * its own thread. Detections set a card-type code in the shared GlobalTransData and report through
 * PbocCallbackHandler. They then hand off to a contact flow on PbocAppActivity's handler or to
 * dealWithPiccEvent for contactless cards. Static fields such as the EMV manager, DevMode,
 * ListenerLock and isStop are shared by the listener, the search thread and the public methods, so
 * getInstance must run before any detection callback.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.define.ApduResult;
import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.entity.StartKernel;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All detection state is static, so every caller of getInstance and the listener callbacks see the
 * same manager, reader, lock and stop flag.
 */
public class comService {
    private static comService instance;
    private static GlobalTransData mApp;

    /**
     * Both activity singletons are captured once at class load and reused for every transaction;
     * contact flows go to pboc and contactless flows to qpboc.
     */
    private static PbocAppActivity pboc = PbocAppActivity.getInstance();
    private static QPbocActivity qpboc = QPbocActivity.getInstance();
    /**
     * Set by the first onCardDetected call so that later detection callbacks on the same listener
     * return without reporting a second card.
     */
    public static boolean ListenerLock = false;
    /**
     * Polled by the searchCardM1 thread; setting it to true makes the thread return on its next
     * loop without reporting anything. SendMagCardInitCmd clears it before each search.
     */
    public static boolean isStop = false;
    /**
     * Created by the constructor only when Property reports a card reader; every access in this
     * class is guarded by that same check.
     */
    public static CardReader cardReader = null;
    /**
     * Released and set to null by releaseDev, so each search or EMV start fetches
     * PosEmvCoreManager.getDefault() again and calls EmvEnvInit on it.
     */
    private static PosEmvCoreManager mPosEmv;
    /**
     * The single listener passed to both detection paths; each branch unregisters it once it has
     * reported, so one search produces at most one card result.
     */
    private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {

        @Override
        public void onError(PosEmvCoreManager caller, int errCode, int errDetail) {
            // Every error code leads to the same cleanup: unregister the listener, store card type
            // 257 and report onError with state "card_search". Only the reported code varies.
            LogUtil.se(getClass(), "onError = " + errCode);
            Intent intent2 = new Intent();
            // errCode 1 is reported as code -8 and every other value as code 170.
            switch (errCode) {
                case 1:
                    PosEmvCoreManager.getDefault().unregisterListener(comService.mEmvEventListener);
                    mApp.CardType = 257;
                    intent2.putExtra("state", "card_search");
                    intent2.putExtra("code", -8);
                    LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent2);
                    break;
                case 2:
                    PosEmvCoreManager.getDefault().unregisterListener(comService.mEmvEventListener);
                    mApp.CardType = 257;
                    intent2.putExtra("state", "card_search");
                    intent2.putExtra("code", 170);
                    LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent2);
                    break;
                default:
                    PosEmvCoreManager.getDefault().unregisterListener(comService.mEmvEventListener);
                    mApp.CardType = 257;
                    intent2.putExtra("state", "card_search");
                    intent2.putExtra("code", 170);
                    LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent2);
                    break;
            }
            LogUtil.si(getClass(), "unregisterListener");
        }

        @Override
        public void onInfo(PosEmvCoreManager caller, int arg1, int arg2) {
            LogUtil.si(getClass(), "onInfo");
        }

        @Override
        public void onCardDetected(PosEmvCoreManager caller, int cardType) {
            // Card types arrive as 1 for ICC, 2 for PICC, 8 for M1 and 4 for magnetic stripe; any
            // other value only logs.
            LogUtil.si(getClass(), "onCardDetected = " + cardType);
            // Turns off all contactless LEDs before branching; the PICC branch then lights the
            // processing indication itself.
            ContactlessLedDisplay.closeAll();
            // The check and set are not atomic, so the lock only filters callbacks that arrive
            // after the first one has set it.
            if (!ListenerLock) {
                ListenerLock = true;
            } else {
                LogUtil.si(getClass(), "unregisterListener");
                return;
            }
            //检测到不同类型的卡片
            switch (cardType) {
                //检测到 ICC 卡
                case 1:
                    // The contact path stores card type 259 and media BUSI_ICC, then reports
                    // onFindingCard and onStartPBOC before the contact flow starts.
                    DataVerify.getInstance().verifyIcc();
                    mApp.CardType = 259;
                    mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                    LogUtil.si(getClass(), "icc");
                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onStartPBOC);
                    // Message 1 on PbocAppActivity's handler starts the contact flow; returning
                    // here skips the trailing log line that the other branches reach through
                    // break.
                    pboc.getHandler().sendEmptyMessage(1);
                    return;
                //检测到 PICC卡
                case 2:
                    // The PICC path stores card type 260, reports onFindingCard with an RF intent
                    // and then runs the contactless flow on this callback thread.
                    ContactlessLedDisplay.EventNameProcessing();
                    DataVerify.getInstance().verifyPicc();
                    mApp.CardType = 260;
                    mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
                    LogUtil.si(getClass(), "已检测到 PICC ");
                    LogUtil.si(getClass(), "PICC has been detected ");
                    OutputRFCardPassInfo ot = new OutputRFCardPassInfo(new Intent());
                    ot.setRFCardType(260);
                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, ot.getIntent());

                    // Any exception from dealWithPiccEvent, including a NumberFormatException from
                    // a non-numeric amount, becomes an onError with state "PBOC" and code 170, and
                    // the LED shows a processing error.
                    try {
                        dealWithPiccEvent();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
                        LogUtil.si(getClass(), exc.getMessage());
                        LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
                        Intent intent = new Intent();
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", 170);
                        ContactlessLedDisplay.EventNameProcessingError();
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
                    }
                    break;
                //检测到 M1卡
                case 8:
                    // Both M1 sub-branches report card type 261 with the card serial number; they
                    // differ only in where the serial comes from.
                    PosCardInfo info = new PosCardInfo();
                    PosCardReaderInfo M1cardinfo = new PosCardReaderInfo();
                    // With a CardReader the serial comes from its cached M1 info; otherwise the
                    // card manager is queried with slot 2, the same value searchCardM1 uses for M1
                    // cards.
                    if (Property.getInstance().isCardReaderExist()) {
                        M1cardinfo = comService.cardReader.getM1cardinfo();
                        LogUtil.si(getClass(), "posCardInfo.mCardType = " + M1cardinfo.mCardType);
                        mApp.CardType = 261;
                        LogUtil.si(getClass(), "已检测到 M1 ");
                        LogUtil.si(getClass(), "M1 has been detected ");
                        OutputRFCardPassInfo ot2 = new OutputRFCardPassInfo(new Intent());
                        ot2.setRFCardType(261);
                        byte[] SerialNo = M1cardinfo.mSerialNum;
                        ot2.setSERIALNO(SerialNo);
                        PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, ot2.getIntent());
                    } else {
                        PosCardManager.getDefault().getCardInfo(2, info);
                        LogUtil.si(getClass(), "posCardInfo.mCardType = " + info.mCardType);
                        mApp.CardType = 261;
                        LogUtil.si(getClass(), "已检测到 M1 ");
                        LogUtil.si(getClass(), "M1 has been detected ");
                        OutputRFCardPassInfo ot2 = new OutputRFCardPassInfo(new Intent());
                        ot2.setRFCardType(261);

                        byte[] SerialNo = info.mSerialNum;
                        ot2.setSERIALNO(SerialNo);
                        PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, ot2.getIntent());
                    }
                    break;
                //检测到 磁条卡
                case 4:
                    LogUtil.si(getClass(), "检测到磁条卡");
                    LogUtil.si(getClass(), "Detect the magnetic stripe card");

                    // The magnetic path reads tracks 1 to 3 in order and records in hasTracks
                    // which ones returned data. Only track 2 feeds the PAN, masked PAN, service
                    // code and expiry date.
                    DataVerify.getInstance().verifyMag();
                    mApp.CardType = 258;
                    // Index 0 stands for track 1, 1 for track 2 and 2 for track 3; an entry stays
                    // false when its read returns null.
                    boolean[] hasTracks = new boolean[3];
                    hasTracks[0] = false;
                    hasTracks[1] = false;
                    hasTracks[2] = false;
                    Intent intentResult = new Intent();
                    String tracks[] = new String[3];
                    OutputMagCardInfo ot3 = new OutputMagCardInfo(intentResult);
                    LogUtil.si(getClass(), "处理一磁道数据");
                    LogUtil.si(getClass(), "Processing track1 data");
                    // Each track is read from the CardReader when one exists and from mPosEmv
                    // otherwise, so mPosEmv must already be set by SendMagCardInitCmd on the
                    // non-reader path.
                    byte[] track1 = null;
                    if (Property.getInstance().isCardReaderExist()) {
                        track1 = cardReader.getMagData(1);
                    } else {
                        track1 = mPosEmv.EmvReadMagData(1);
                    }
                    if (null != track1) {
                        tracks[0] = new String(track1);
                        hasTracks[0] = true;
                        LogUtil.si(getClass(), "一磁道数据长度为：" + track1.length);
                        LogUtil.si(getClass(), "Track1 data length is：" + track1.length);
                    }
                    LogUtil.si(getClass(), "处理二磁道数据");
                    LogUtil.si(getClass(), "Processing track2 data");
                    byte[] track2 = null;
                    if (Property.getInstance().isCardReaderExist()) {
                        track2 = cardReader.getMagData(2);
                    } else {
                        track2 = mPosEmv.EmvReadMagData(2);
                    }
                    // A missing track 2 leaves PAN, expiry and service code unset, but a
                    // card-found result with card type 258 is still reported.
                    if (null != track2) {
                        tracks[1] = new String(track2);
                        LogUtil.si(getClass(), "获取的二磁道数据长度为:" + track2.length);
                        LogUtil.si(getClass(), "The obtained magnetic track2 data length is:" + track2.length);
                        ot3.setTrack2HexString(new String(track2));
                        ot3.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2));
                        ot3.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2));
                        hasTracks[1] = true;
                        LogUtil.si(getClass(), "Comservice::track2 length = " + track2.length);
                        // GetCardNumber is called with the full track length, and the same number
                        // is stored on mCurrTran so later steps can use it without the intent.
                        ot3.setPAN(DoCardInfoHelper.GetCardNumber(track2, track2.length));
                        LogUtil.si(getClass(), "磁条卡cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                        LogUtil.si(getClass(), "Magnetic stripe card cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                        LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                        LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                        ot3.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));

                        mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2, track2.length));
                    } else {
                        hasTracks[1] = false;
                    }
                    byte[] track3 = null;
                    if (Property.getInstance().isCardReaderExist()) {
                        track3 = cardReader.getMagData(3);
                    } else {
                        track3 = mPosEmv.EmvReadMagData(3);
                    }
                    // Track 3 is reported only as its string and a flag; no card fields are taken
                    // from it.
                    if (null != track3) {
                        ot3.setTrack3HexString(new String(track3));
                        hasTracks[2] = true;
                        tracks[2] = new String(track3);
                    } else {
                        hasTracks[2] = false;
                    }
                    ot3.setHasTracks(hasTracks);
                    ot3.setTracks(tracks);
                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                    // The beep uses the configured frequency and duration and sounds only for
                    // magnetic cards, just before the result is reported.
                    PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, ot3.getIntent());
                    break;
                default:
                    break;
            }

            LogUtil.si(getClass(), "unregisterListener");
        }
    };

    /**
     * The card reader is created once here, as a static, so a second construction would replace
     * the shared reader.
     */
    public comService() {//初始化刷卡器
        if(Property.getInstance().isCardReaderExist()){
            LogUtil.si(this.getClass(), "进入设备检测----走新的单卡流程");
            LogUtil.si(this.getClass(), "Entering device detection----New single-card process");
            cardReader=new CardReader();
        }
    }

    /**
     * Lazily creates the singleton and on that first call also wires in the shared GlobalTransData
     * and starts the kernel app; later calls only log and return.
     */
    public static comService getInstance() {
        if (instance == null) {
            LogUtil.si(comService.class, "实例化comService");
            LogUtil.si(comService.class, "Instantiation comService");
            // mApp is assigned only here, so the listener and the static dealWithPiccEvent depend
            // on getInstance having been called first.
            mApp = GlobalTransData.getInstance();
            instance = new comService();
            qpboc.setPosApplication(mApp);
            // Starts the kernel app once per process; SendMagCardInitCmd and initBeforeEmv later
            // pass it per-transaction amounts through initParams.
            KernelApp.getKernelApp().start();
            LogUtil.si(comService.class, "获取comService");
            LogUtil.si(comService.class, "Get the comService");
        }
        LogUtil.si(comService.class, "初始化comService完成");
        LogUtil.si(comService.class, "Initial comService completion");
        return instance;
    }

    String cardNum = "";
    /**
     * Holds the contactless search options for searchCardM1; its "picccard-mode" entry is
     * rewritten on each M1 search.
     */
    JSONObject json = new JSONObject();
    /**
     * Shared by the searchCardM1 thread to hold the latest detection result.
     */
    int ret = 0;
    /**
     * Bitmask built by SendMagCardInitCmd for the non-reader path: 4 for magnetic, 1 for IC, 2 for
     * RF. Enabling all three gives 4|1|2 = 7.
     */
    int DevMode = 0;
    /**
     * Starts a card search for whatever the current transaction's card device allows. It returns
     * the detection result, or 0 at once when an M1 search is handed to a background thread.
     */
    public int SendMagCardInitCmd() {
        LogUtil.si(this.getClass(), "SendMagCardInitCmd>>>");
        // Releasing first stops any earlier reader detection and drops the old manager, so the
        // init below runs on a freshly obtained instance.
        releaseDev();
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
        }
        mPosEmv.EmvEnvInit();
        // Kernel parameters are loaded here only when overseas cards are supported, because
        // dealWithPiccEvent uses the kernel only in that mode.
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(this.getClass(), "initparams>>>");
            StartKernel mStartKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
            mStartKernel.openLog(LogUtil.ifShowLog);
            KernelApp.getKernelApp().initParams(mStartKernel);
        }
        LogUtil.si(this.getClass(), "registerListener");
        // The listener must be registered before detection starts, since both detect calls report
        // through it.
        PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);
        LogUtil.si(this.getClass(), "进入设备检测----寻卡");
        LogUtil.si(this.getClass(), "Entering device detection----Find card");
        // DevMode is reset on each search so bits from a previous transaction's card settings do
        // not carry over.
        DevMode = 0;
        if (Property.getInstance().isCardReaderExist()) {
            cardReader.resetCards();
        }
        // Each card kind either enables the reader's matching mode or sets its bit in DevMode; the
        // two paths never mix within one call.
        if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {
            LogUtil.si(this.getClass(), "isMagCardUsed");
            if(Property.getInstance().isCardReaderExist())
                cardReader.setMag(true);
            else
            DevMode |= 4;
        }
        if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {
            LogUtil.si(this.getClass(), "isICCardUsed");
            if(Property.getInstance().isCardReaderExist()){
                cardReader.setIcc(true);
            }
            else
                DevMode |= 1;
        }
        if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {
            LogUtil.si(this.getClass(), "isRFCardUsed");
            if(Property.getInstance().isCardReaderExist())
                cardReader.setPicc(true);
            else
            DevMode |= 2;
        }
        // SearchCardTimeout is in seconds. The old interface and the M1 thread get milliseconds
        // while the CardReader gets seconds, so a value of 60 becomes 60000 for EmvDevDetect.
        int TimeOut = GlobalTransData.getInstance().SearchCardTimeout*1000;
        if(Property.getInstance().isCardReaderExist())
            cardReader.setTimeout(GlobalTransData.getInstance().SearchCardTimeout);
        // Cleared before a possible M1 thread starts, so a stop request from an earlier search
        // does not end the new one at once.
        isStop = false;
        // Without a CardReader, M1 search replaces the normal detect call entirely and uses the
        // DevMode built above, so its result arrives later through PbocCallbackHandler rather than
        // through the return value.
        if (mApp.mCurrTran.getCardDevice().isM1CardUsed()) {
            if(Property.getInstance().isCardReaderExist()){
                cardReader.setM1(true);
            }
            else {
                searchCardM1(TimeOut);
                return 0;
            }
        }
        int result;
        // The CardReader detect call takes the listener directly and reports through it.
        if(Property.getInstance().isCardReaderExist()){// 新流程走新接口
            LogUtil.si(getClass(), "走新寻卡接口");
            LogUtil.si(getClass(), "The new find card interface");
            result = cardReader.detect(mEmvEventListener);//开始检测 通知信息从这里
        }else{
            LogUtil.si(this.getClass(), "走老寻卡接口 DevMode = " + DevMode);
            LogUtil.si(getClass(), "Old find card interface DevMode = " + DevMode);
            // A non-zero result from the old interface means no search is running, so the listener
            // is unregistered right away to avoid a stale callback later.
            result = mPosEmv.EmvDevDetect(DevMode, TimeOut);
            if (0 != result) {
                PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
            }
        }
        LogUtil.si(this.getClass(), "EmvDevDetect>>>() >>>> ret :" + result);
        return result;
    }

    /**
     * Resets the EMV core and reloads kernel parameters from the current amounts regardless of the
     * overseas-card setting. The existing manager is always released and fetched again.
     */
    public void initBeforeEmv() {
        if (mPosEmv != null) {
            mPosEmv.EmvDevRelease();
            mPosEmv = null;
        }
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
        }
        mPosEmv.EmvEnvInit();

        LogUtil.si(this.getClass(), "initparams>>>");
        StartKernel mStartKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
        mStartKernel.openLog(LogUtil.ifShowLog);
        KernelApp.getKernelApp().initParams(mStartKernel);
    }

    /**
     * Starts the card flow for a card that has already been detected, without searching. 259 goes
     * to the contact handler and 260 to dealWithPiccEvent; other codes do nothing. Unlike the
     * listener, exceptions from the contactless flow reach the caller.
     */
    public void beginEmvProcess(int cardType) {
        initBeforeEmv();
        switch (cardType) {
            case 259:
                pboc.getHandler().sendEmptyMessage(1);
                break;
            case 260:
                dealWithPiccEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Repeats the listener's PICC branch for callers that already know a contactless card is
     * present, without the LED calls and without verifyPicc. Failures are reported as onError code
     * 170.
     */
    public void doPicc() {
        mApp.CardType = 260;
        mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
        LogUtil.si(getClass(), "已检测到 PICC ");
        LogUtil.si(getClass(), "PICC has been detected ");
        OutputRFCardPassInfo ot = new OutputRFCardPassInfo(new Intent());
        ot.setRFCardType(260);
        PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, ot.getIntent());

        try {
            dealWithPiccEvent();
        } catch (Exception exc) {
            LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
            LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 170);
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
        }
    }

    /**
     * Polls for a card on a new thread until one is found, the timeout passes or isStop is set. It
     * reuses the DevMode and mPosEmv prepared by SendMagCardInitCmd, and each outcome is reported
     * through PbocCallbackHandler.
     */
    public void searchCardM1(int TimeOut) {

        try {
            LogUtil.si(getClass(), "寻M1卡");
            LogUtil.si(getClass(), "Find the M1 card");
            // The search options ask the contactless reader for modes a, b and m; a JSON failure
            // is only printed and the search goes on with whatever the object holds.
            json.put("picccard-mode", "a,b,m");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The start time is taken before the thread starts, so any delay in starting the thread
        // counts against the timeout.
        final long beginTime = System.currentTimeMillis();
        final int timeout = TimeOut;

        new Thread(new Runnable() {

            @Override
            public void run() {
                for (; ; ) {
                    LogUtil.si(getClass(), "searchCard brgin :");
                    // On timeout the thread reports onError with code -8 and card type 257 and
                    // leaves the loop; this break ends the for loop because it is not inside the
                    // switch.
                    boolean timeoutflag = AppTools.isTimeout(beginTime, timeout);
                    if (timeoutflag) {
                        LogUtil.si(getClass(), "searchCard brgin timeout:");

                        PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                        mApp.CardType = 257;

                        Intent intent2 = new Intent();
                        intent2.putExtra("state", "card_search");
                        intent2.putExtra("code", -8);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent2);
                        break;
                    }
                    // The stop check comes after the timeout check, so a search that is both
                    // stopped and past its timeout still reports the timeout error.
                    if (isStop) {
                        LogUtil.si(getClass(), "退出寻卡");
                        LogUtil.si(getClass(), "Exit for card");
                        return;
                    }

                    LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
                    // Each pass calls EmvDevDetectExt with a timeout argument of 0, leaving the
                    // overall time limit to the loop's own check.
                    ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
                    LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
                    // 1 is handled as an IC card, 4 as a magnetic card and 2 as a contactless hit
                    // that still has to be told apart as PICC or M1; any other value loops again
                    // at once.
                    switch (ret) {

                        // Same reporting as the listener's ICC branch, after which the thread
                        // ends.
                        case 1:
                            mApp.CardType = 259;
                            mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                            LogUtil.si(getClass(), "icc");
                            PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onStartPBOC);
                            pboc.getHandler().sendEmptyMessage(1);
                            return;
                        // Unlike the listener's magnetic branch, track 2 is required here and
                        // there is no beep.
                        case 4:
                            LogUtil.si(getClass(), "检测到磁条卡");
                            LogUtil.si(getClass(), "Detect the magnetic stripe card");
                            mApp.CardType = 258;
                            boolean[] hasTracks = new boolean[3];
                            hasTracks[0] = false;
                            hasTracks[1] = false;
                            hasTracks[2] = false;

                            Intent intentResult = new Intent();
                            OutputMagCardInfo ot3 = new OutputMagCardInfo(intentResult);
                            String tracks[] = new String[3];

                            LogUtil.si(getClass(), "处理一磁道数据");
                            LogUtil.si(getClass(), "Processing track1 data");
                            byte[] track1 = mPosEmv.EmvReadMagData(1);
                            if (null != track1) {
                                tracks[0] = new String(track1);
                                hasTracks[0] = true;
                                LogUtil.si(getClass(), "一磁道数据长度为：" + track1.length);
                                LogUtil.si(getClass(), "Track1 data length is：" + track1.length);
                            }

                            LogUtil.si(getClass(), "处理二磁道数据");
                            LogUtil.si(getClass(), "Processing track2 data");
                            byte[] track2 = mPosEmv.EmvReadMagData(2);
                            // Without track 2 the device is released and a magnetic result is
                            // still reported with card type 258, but every hasTracks flag is
                            // cleared, even when track 1 was read.
                            if (null == track2) {
                                mPosEmv.EmvDevRelease();
                                hasTracks[0] = false;
                                hasTracks[1] = false;
                                hasTracks[2] = false;
                                ot3.setHasTracks(hasTracks);
                                PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, ot3.getIntent());
                                return;
                            } else {
                                tracks[1] = new String(track2);
                                LogUtil.si(getClass(), "获取的二磁道数据长度为:" + track2.length);
                                LogUtil.si(getClass(), "The obtained magnetic track2 data length is:" + track2.length);
                                ot3.setTrack2HexString(new String(track2));
                                ot3.setServiceCode(DoCardInfoHelper.getMagCardServerCode(track2));
                                ot3.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(track2));
                                hasTracks[1] = true;
                                LogUtil.si(getClass(), "Comservice::track2 length = " + track2.length);


                            }
                            // Track 3 is optional; its absence only clears its flag.
                            byte[] track3 = mPosEmv.EmvReadMagData(3);
                            if (null != track3) {
                                ot3.setTrack3HexString(new String(track3));
                                hasTracks[2] = true;
                                tracks[2] = new String(track3);
                            } else {
                                hasTracks[2] = false;
                            }
                            ot3.setHasTracks(hasTracks);
                            LogUtil.si(getClass(), "磁条卡cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                            LogUtil.si(getClass(), "Magnetic stripe card cardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                            // The PAN, masked PAN and card number all come from track 2, which is
                            // known to be non-null at this point.
                            ot3.setPAN(DoCardInfoHelper.GetCardNumber(track2, track2.length));
                            LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                            LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));
                            ot3.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(track2, track2.length), true));  //maskCardNumber

                            mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(track2, track2.length));
                            ot3.setHasTracks(hasTracks);
                            ot3.setTracks(tracks);
                            PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, ot3.getIntent());
                            return;


                        // A contactless hit is first re-detected with an empty option string after
                        // a full release and init; a second 2 is taken as a PICC card.
                        case 2:
                            LogUtil.si(getClass(), "寻到M卡，准备下电寻A卡 :");
                            LogUtil.si(getClass(), "Find an M card and prepare to find A card :");
                            releaseDev();
                            if (mPosEmv == null) {
                                mPosEmv = PosEmvCoreManager.getDefault();
                            }
                            mPosEmv.EmvEnvInit();
                            // The empty option string is what separates this PICC attempt from the
                            // M1 attempt that follows.
                            ret = mPosEmv.EmvDevDetectExt(DevMode, 0, "");
                            LogUtil.si(getClass(), "EmvDevDetect() >>>> ret :" + ret);
                            if (ret == 2) {
                                LogUtil.si(getClass(), "寻A卡成功 :");
                                LogUtil.si(getClass(), "Find A card successful :");
                                mApp.CardType = 260;
                                mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
                                LogUtil.si(getClass(), "已检测到 PICC ");
                                LogUtil.si(getClass(), "PICC has been detected ");
                                OutputRFCardPassInfo ot = new OutputRFCardPassInfo(new Intent());
                                ot.setRFCardType(260);
                                PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, ot.getIntent());
                                try {
                                    dealWithPiccEvent();
                                } catch (Exception exc) {
                                    LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
                                    LogUtil.si(getClass(), exc.getMessage());
                                    LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
                                    Intent intent = new Intent();
                                    intent.putExtra("state", "PBOC");
                                    intent.putExtra("code", 170);
                                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent, null);
                                }
                                return;
                            } else {

                                LogUtil.si(getClass(), "寻A卡失败 ，再寻M卡:");
                                LogUtil.si(getClass(), "Find A card to fail, then look for M:");
                                // If the PICC attempt fails, the device is reset again and
                                // detection repeats with the M1 options; a 2 here is reported as
                                // an M1 card with its serial number.
                                releaseDev();
                                if (mPosEmv == null) {
                                    mPosEmv = PosEmvCoreManager.getDefault();
                                }
                                mPosEmv.EmvEnvInit();
                                LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
                                ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
                                LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
                                if (ret == 2) {
                                    LogUtil.si(getClass(), "寻M卡成功:");
                                    LogUtil.si(getClass(), "Find M card successfully:");
                                    PosCardInfo info = new PosCardInfo();
                                    try {
                                        // A failed card-info read is only printed, so the result
                                        // can go out with the serial of an empty PosCardInfo.
                                        PosCardManager.getDefault().getCardInfo(2, info);//M1卡为2
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    LogUtil.si(getClass(), "posCardInfo.mCardType = " + info.mCardType);
                                    mApp.CardType = 261;

                                    LogUtil.si(getClass(), "已检测到 M1 ");
                                    LogUtil.si(getClass(), "M1 has been detected ");
                                    OutputRFCardPassInfo ot = new OutputRFCardPassInfo(new Intent());
                                    ot.setRFCardType(261);

                                    byte[] SerialNo = info.mSerialNum;
                                    ot.setSERIALNO(SerialNo);

                                    PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
                                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, ot.getIntent());
                                    return;
                                }
                            }
                            LogUtil.si(getClass(), "寻M卡失败，重新寻卡:");
                            LogUtil.si(getClass(), "Failed to search for M card, find card again:");
                            // When neither attempt succeeds, the thread waits 100 ms before the
                            // next pass. This is the only pass that sleeps, and the break only
                            // leaves the switch, so the loop continues.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            break;
                        // Other results, including no card, loop straight back to the timeout and
                        // stop checks.
                        default:
                            break;
                    }
                }

            }
        }).start();
    }

    /**
     * Stops any current search on both paths. Setting mPosEmv to null makes the next user fetch
     * and init the manager again.
     */
    public void releaseDev() {
        if (mPosEmv != null) {
            mPosEmv.EmvDevRelease();
            mPosEmv = null;
        }
        if(Property.getInstance().isCardReaderExist()){
            if(cardReader!=null)
            cardReader.stopDetect();
        }
    }

    /**
     * 应用完成交易获取卡片信息
     */
    public static void dealWithPiccEvent() {
        // Runs the contactless transaction once a PICC card is present. It checks the amount, then
        // either hands off to the kernel app when overseas cards are supported or runs one of the
        // QPbocActivity flows.
        LogUtil.si(comService.class, "dealWithPiccEvent");
        // The amount must parse to a value above zero unless ifSupportSetContactlessAmtNULL allows
        // otherwise. With the flag off, "0" or null gives onError with code and err_code -15,
        // while "100" passes. A non-numeric amount throws from parseLong.
        if (!(mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0) && !Property.getInstance().ifSupportSetContactlessAmtNULL) {
            Intent intentresult = new Intent();
            intentresult.putExtra("state", "PBOC");
            intentresult.putExtra("code", -15);
            intentresult.putExtra("err_code", -15);
            ContactlessLedDisplay.EventNameProcessingError();
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intentresult);
            return;
        }
        // The overseas mode counts the contactless attempt, maps the transaction type onto a
        // kernel transaction type and lets the kernel app drive the rest.
        if (Property.getInstance().isIfSupportOverseaCards()) {//不走简易流程，走最全流程
            GlobalTransData.getInstance().addRfCount();

            int mCurrTran = mApp.mCurrTran.getType();
            LogUtil.si(comService.class, "mApp.mCurrTran.getType()：" + mCurrTran);

            // Only the eight listed transaction types set a kernel type. For example 260 sets 1
            // and 283 sets 9; any other type starts the kernel with whatever type it already
            // holds.
            switch (mApp.mCurrTran.getType()) {
                case 260:
                    KernelApp.getKernelApp().getStartKernel().setTransType(1);
                    break;
                case 283:
                    KernelApp.getKernelApp().getStartKernel().setTransType(9);
                    break;
                case 291:
                    KernelApp.getKernelApp().getStartKernel().setTransType(6);
                    break;
                case 292:
                    KernelApp.getKernelApp().getStartKernel().setTransType(16);
                    break;
                case 293:
                    KernelApp.getKernelApp().getStartKernel().setTransType(15);
                    break;
                case 294:
                    KernelApp.getKernelApp().getStartKernel().setTransType(14);
                    break;
                case 295:
                    KernelApp.getKernelApp().getStartKernel().setTransType(7);
                    break;
                case 296:
                    KernelApp.getKernelApp().getStartKernel().setTransType(19);
                    break;
                default:
                    break;
            }
            KernelApp.getKernelApp().startTrans();
        } else {
            // Types 259, 260, 282 and 272 use the simple flow, whose result code is checked here.
            if (mApp.mCurrTran.getType() == 259//走简易流程
                    || mApp.mCurrTran.getType() == 260
                    || mApp.mCurrTran.getType() == 282
                    || mApp.mCurrTran.getType() == 272) {
                LogUtil.si(comService.class, "走简易流程");
                LogUtil.si(comService.class, "Simple and easy process");
                int errCode = qpboc.DoQPbocSimpleFlow();
                if (errCode == 0) {
                    // A zero result reports onConfirmCardInfo with the intent held in
                    // QPbocActivity.outputCardInfoData; any other value goes back as err_code with
                    // code 170.
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, QPbocActivity.outputCardInfoData.getIntent());
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("state", "PBOC");
                    intent.putExtra("code", 170);
                    intent.putExtra("err_code", errCode);
                    PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
                }
            } else {
                LogUtil.si(comService.class, "不走简易流程");
                LogUtil.si(comService.class, "Don't walk simple process");
                // This default is reached only when the amount flag let a null amount pass the
                // check above, so pre-processing always gets a string.
                if (mApp.mCurrTran.getAmt() == null) {
                    mApp.mCurrTran.setAmt("0");
                }
                qpboc.DoPreProc(mApp.mCurrTran.getAmt());
                qpboc.DoQPbocFlowWithoutHandler();
            }
        }
    }


    /**
     * Exposed to JavaScript through a WebView bridge. It sends a raw APDU to the current card and
     * returns both response buffers wrapped in an ApduResult, or null on any non-zero status.
     */
    @JavascriptInterface
    public ApduResult transmitApduToCard(@NonNull byte[] cmd) {
        ApduResult result;
        PosByteArray rep = new PosByteArray();
        PosByteArray rep1 = new PosByteArray();
        // cmd must not be null, because its length is read here before the call.
        int ret = PosCardManager.getDefault().transmitApduToCard(cmd, cmd.length, rep, rep1);
        LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
        // Only status 0 is treated as success; the status itself is logged but not returned.
        if (ret == 0) {
            result = new ApduResult(rep, rep1);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * 读取EMV参数 读卡数据
     */
    public byte[] EmvGetData(int tag) {
        // Builds a GET DATA command, CLA 80 and INS CA, with the tag's high and low bytes as
        // parameters. For tag 0x9F36 that gives 80 CA 9F 36.
        byte[] cmdbuf = {(byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) (tag)};
        byte[] value;
        LogUtil.si(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = this.transmitApduToCard(cmdbuf);
        if (null != apduResult) {
            LogUtil.si(this.getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte[] buffer = apduResult.getRep().buffer;
            // The usable length is the smaller of the reported length and the real buffer size, so
            // a stale len cannot index past the array.
            int available = Math.min(buffer == null ? 0 : buffer.length, apduResult.getRep().len);
            if (available < 3) {
                return null;
            }
            // The value length is read from the third response byte and the value from byte 3
            // onward. For a response 9F 36 02 00 15 this returns 00 15. Signed bytes above 0x7F
            // become negative here and return null, as does any length past the usable data.
            int length = buffer[2];
            if (length < 0 || length > available - 3) {
                return null;
            }
            value = new byte[length];
            System.arraycopy(buffer, 3, value, 0, length);
            return value;
        } else {
            return null;
        }
    }
}
