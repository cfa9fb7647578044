package com.bw.jni;

import android.content.Intent;

import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;
import com.bw.jni.message.OutcomeParameterSet;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.StringUtil;

import java.util.Arrays;

/**
 * 非接内核处理：启动内核、接收内核回调、把结果交给应用
 * Runs the contactless kernel and takes its callbacks.
 * <p>
 * Callbacks of the kernel library (BwKernel.CallbackProcessEntryPoint):
 * <ul>
 * <li>{@link #KERNEL_CALLBACK_OUTCOME}: data is the transaction's data record (TLV); tag DF8129
 * holds the outcome parameter set (OutcomeParameterSet, 8 bytes). The record is kept for
 * KernelApp.getTlvData and a card that was read is handed to the app (result 8, 64257, with the
 * record as kernel data); any other outcome reports 516.</li>
 * <li>{@link #KERNEL_CALLBACK_SECOND_TAP}: the kernel asks for the card again; the answer is the
 * wait in seconds as a decimal string.</li>
 * </ul>
 * Only KernelApp holds an instance, so the static calls of the binders act on shared state.
 */
public class KernelFun implements IKernelFun {

    public static final int KERNEL_CALLBACK_OUTCOME = 0x01;
    public static final int KERNEL_CALLBACK_SECOND_TAP = 0x02;

    /** 结果参数集 Outcome Parameter Set */
    private static final BerTag TAG_OUTCOME = new BerTag(0xDF, 0x81, 0x29);

    /**
     * Volatile because stopContactlessTrans may run on a thread other than the one taking the
     * kernel's callbacks.
     */
    private static volatile boolean sStopped = false;
    /**
     * Handed back to the kernel unchanged, so it must stay a decimal count of seconds, e.g. "60".
     */
    private static volatile String sSecondTapTimeOut = "60";
    /**
     * Guarded by the class lock. keepRecord, setContactlessOnlineResult and KernelClear all take
     * it, the last through synchronized (KernelFun.class).
     */
    private static byte[] sRecord = null;
    private static OutcomeParameterSet sOutcome = null;

    private IKernelView mView;
    private StartKernel mKernel;

    /**
     * 停止正在进行的非接交易：内核之后的结果不再通知
     * Stops a kernel run still going: its outcome is no longer reported.
     */
    public static void stopContactlessTrans() {
        LogUtil.si(KernelFun.class, "stopContactlessTrans");
        // Only the reports to the app stop. The kernel run goes on, and its outcome is still kept.
        sStopped = true;
    }

    /**
     * 输入非接联机结果：应答码(8A)与授权码(89)记入交易数据
     * The host's reply to an online request: its response code (8A) and authorisation code (89)
     * join the transaction's data record.
     */
    public static synchronized void setContactlessOnlineResult(Intent result) {
        InputPBOCOnlineData online = new InputPBOCOnlineData(result);
        LogUtil.si(KernelFun.class, "setContactlessOnlineResult respCode:" + online.getResponseCode());
        // An online result counts only after an outcome asking to go online. Otherwise it is
        // dropped, and the LEDs stay as they are.
        if (sRecord == null || sOutcome == null
                || sOutcome.Status != OutcomeParameterSet.CONTACTLESS_OPS_STATUS_ONLINE_REQUEST) {
            return;
        }
        BerTlvBuilder builder = new BerTlvBuilder(new BerTlvParser().parse(sRecord));
        // Approved only when the host was reached and answered "00"; every other reply, or no
        // reply, shows the error LED.
        boolean approved = online.isOnline() && "00".equals(online.getResponseCode());
        if (online.getResponseCode() != null) {
            // The code goes in as its characters, so "00" becomes the bytes 30 30.
            builder.addBytes(new BerTag(0x8A), online.getResponseCode().getBytes());
        }
        if (online.getAuthCode() != null) {
            builder.addBytes(new BerTag(0x89), online.getAuthCode().getBytes());
        }
        // The outcome is kept as it was, so the record still counts as an online request and
        // KernelApp gets the record with 8A and 89 added.
        keepRecord(builder.buildArray(), sOutcome);
        if (approved) {
            ContactlessLedDisplay.EventNameCardReadSuccessfully();
        } else {
            ContactlessLedDisplay.EventNameProcessingError();
        }
    }

    /**
     * RuPay 二次挥卡等待时间（秒）
     * How long the kernel waits for the second tap, in seconds as a decimal string.
     */
    public static void setSecondTapCardTimeOut(String seconds) {
        sSecondTapTimeOut = seconds;
    }

    private static synchronized void keepRecord(byte[] record, OutcomeParameterSet outcome) {
        sRecord = record;
        sOutcome = outcome;
        KernelDataRecord data = new KernelDataRecord();
        data.setPiccDataRecord(record, null);
        data.setOutcomeParamRecord(outcome);
        data.setOnlineRequest(outcome.Status == OutcomeParameterSet.CONTACTLESS_OPS_STATUS_ONLINE_REQUEST);
        KernelApp.getKernelApp().setPiccData(data);
    }

    @Override
    public void setKernelView(IKernelView view) {
        mView = view;
    }

    @Override
    public void setKernelTrans(StartKernel kernel) {
        mKernel = kernel;
    }

    @Override
    public int KernelStart(byte[] struct, byte[] out) {
        // Cleared at every start, so a stop affects only the run in progress.
        sStopped = false;
        ContactlessLedDisplay.EventNameProcessing();
        int ret = BwKernel.StartKernel(struct.length, struct, out);
        LogUtil.si(getClass(), "StartKernel ret:" + ret);
        return ret;
    }

    @Override
    public void KernelClear() {
        synchronized (KernelFun.class) {
            sRecord = null;
            sOutcome = null;
        }
    }

    @Override
    public String CallbackProcessKernel(int responseCode, byte[] data, int dataLen) {
        LogUtil.si(getClass(), "CallbackProcessKernel:" + responseCode + " len:" + dataLen);
        // Even after a stop the kernel still gets its wait time; only the app is not told to ask
        // for the card again.
        if (responseCode == KERNEL_CALLBACK_SECOND_TAP) {
            if (!sStopped) {
                PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRuPayContactlessTapCard);
            }
            return sSecondTapTimeOut;
        }
        // Other codes, and an outcome with no data, answer null and change nothing.
        if (responseCode != KERNEL_CALLBACK_OUTCOME || data == null) {
            return null;
        }
        // Only the first dataLen bytes are the record. A longer dataLen pads with zeros; a
        // negative one throws.
        byte[] record = Arrays.copyOf(data, dataLen);
        BerTlvs tlvs = new BerTlvParser().parse(record);
        BerTlv ops = tlvs.find(TAG_OUTCOME);
        // Without DF8129 nothing is kept and nothing is reported.
        if (ops == null) {
            return null;
        }
        OutcomeParameterSet outcome = new OutcomeParameterSet(ops.getBytesValue());
        LogUtil.si(getClass(), outcome.toString());
        // The record is kept before the stop check, so KernelApp has it even for a stopped run.
        keepRecord(record, outcome);
        if (sStopped) {
            return null;
        }
        // An online request counts as a card read too; its final result comes through
        // setContactlessOnlineResult.
        if (outcome.Status == OutcomeParameterSet.CONTACTLESS_OPS_STATUS_APPROVED
                || outcome.Status == OutcomeParameterSet.CONTACTLESS_OPS_STATUS_ONLINE_REQUEST) {
            ContactlessLedDisplay.EventNameCardReadSuccessfully();
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 64257,
                    cardResult(tlvs, record, outcome).getIntent());
        } else {
            ContactlessLedDisplay.EventNameProcessingError();
            PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, 516, new Intent());
        }
        // The kernel gets null for every outcome.
        return null;
    }

    /**
     * 读卡结果：卡号、磁道、有效期、卡序号、55域与内核数据
     */
    private OutputQPBOCResult cardResult(BerTlvs tlvs, byte[] record, OutcomeParameterSet outcome) {
        OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
        out.setKernelData(record);
        // The whole record as hex text, e.g. bytes 9A 03 25 01 31 give "9A03250131".
        out.set55Field(BCDHelper.bcdToString(record, 0, record.length));
        out.setCvmCode(outcome.CVM);
        // Track 2 (57) is preferred; it yields the PAN and the expiry. Only without it are 5A and
        // 5F24 used.
        BerTlv track2 = tlvs.find(new BerTag(0x57));
        if (track2 != null) {
            // The helpers take hex text as ASCII bytes, e.g. value 47 61 becomes "4761", i.e. '4'
            // '7' '6' '1'.
            byte[] buf = track2.getHexValue().getBytes();
            out.setPAN(DoCardInfoHelper.GetCardNumber(buf, buf.length));
            out.setMaskedPAN(DoCardInfoHelper.formatCardNum(out.getPAN(), true));
            out.setTrack(StringUtil.trimF(new String(buf)));
            out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(buf));
        } else {
            BerTlv pan = tlvs.find(new BerTag(0x5A));
            if (pan != null) {
                out.setPAN(StringUtil.trimF(pan.getHexValue()));
                out.setMaskedPAN(DoCardInfoHelper.formatCardNum(out.getPAN(), true));
            }
            BerTlv expiry = tlvs.find(new BerTag(0x5F, 0x24));
            if (expiry != null) {
                // 5F24 is YYMMDD, so the first four hex digits give YYMM, e.g. "251231" gives
                // "2512".
                out.setExpiredDate(expiry.getHexValue().substring(0, 4));
            }
        }
        BerTlv seq = tlvs.find(new BerTag(0x5F, 0x34));
        if (seq != null) {
            out.setCardSeqNum(seq.getHexValue());
        }
        BerTlv date = tlvs.find(new BerTag(0x9A));
        if (date != null) {
            // 9A (YYMMDD) and 9F21 (HHMMSS) are numeric, so their hex text is the digits
            // themselves.
            out.setDate(date.getHexValue());
        }
        BerTlv time = tlvs.find(new BerTag(0x9F, 0x21));
        if (time != null) {
            out.setTime(time.getHexValue());
        }
        return out;
    }
}
