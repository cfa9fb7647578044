package com.tormerix.define;

import android.content.Intent;

/**
 * <b>OutputQPBOCResult.java</b>
 * <p>
 * 描述：快速PBOC非接交易流程后返回的数据结果
 * </p>
 */
public class OutputQPBOCResult extends BaseDecoration {
    /**
     * TC_DATA_FLAG is the same "tcData" key as in OutputPBOCResult, so both wrappers read the same
     * extra when they share an Intent.
     */
    public static final String TC_DATA_FLAG = "tcData";
    public static final String EC_BALANCE = "ec_balance";
    public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
    public static final String MASKED_PAN_FLAG = "maskedPAN";
    public static final String EXPIRED_DATE_FLAG = "expiredDate";
    public static final String FIELD_55_FLAG = "icData";
    public static final String TRACK2_FLAG = "track2";
    public static final String PAN_FLAG = "PAN";
    public static final String KERNEIDATA = "kerneldata";
    public static final String PAYMENT_DATE = "payment_date";
    public static final String PAYMENT_TIME = "payment_time";
    public static final String CVM = "cvmcode";

    /**
     * Returns (byte)0xF0 when no CVM code is stored. As a signed Java byte that is -16, so mask
     * with 0xFF before comparing it with an int such as 0xF0.
     */
    public byte getCvmCode() {
        return intent.getByteExtra(CVM, (byte)0xf0);
    }

    public void setCvmCode(byte code) {
        intent.putExtra(CVM, code);
    }

    /**
     * Returns null when no kernel data has been stored.
     */
    public byte[] getKernelData() {
        return intent.getByteArrayExtra(KERNEIDATA);
    }

    public void setKernelData(byte[] data) {
        intent.putExtra(KERNEIDATA, data);
    }

    /**
     * Unlike OutputPBOCResult, there is no no-argument form, so the caller always supplies the
     * Intent.
     */
    public OutputQPBOCResult(Intent intent) {
        super(intent);
    }

    /**
     * 保存TC数据
     *
     * @param data TC数据
     */
    public void setTCData(String data) {
        intent.putExtra(TC_DATA_FLAG, data);

    }

    /**
     * 获取TC数据
     *
     * @return String TC数据
     */
    public String getTCData() {
        return intent.getStringExtra(TC_DATA_FLAG);
    }

    /**
     * 保存卡序列号
     *
     * @param sn 卡序列号
     */
    public void setCardSeqNum(String sn) {
        // Read back by getCardSN, which uses the same CARD_SEQ_NUM_FLAG key despite its different
        // name.
        intent.putExtra(CARD_SEQ_NUM_FLAG, sn);
    }

    /**
     * 获取卡片序号
     *
     * @return 卡片序号
     */
    public String getCardSN() {
        return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
    }

    /**
     * 保存掩码PAN
     *
     * @param maskPan 掩码PAN
     */
    public void setMaskedPAN(String maskPan) {
        // The masked and full PAN live under separate keys, so setting one leaves the other null.
        intent.putExtra(MASKED_PAN_FLAG, maskPan);
    }

    /**
     * 获取部分PAN
     *
     * @return 部分PAN
     */
    public String getMaskedPan() {
        return intent.getStringExtra(MASKED_PAN_FLAG);
    }

    /**
     * 保存完整PAN
     *
     * @param pan 完整PAN
     */
    public void setPAN(String pan) {
        intent.putExtra(PAN_FLAG, pan);
    }


    /**
     * 获取完整PAN
     *
     * @return 完整PAN
     */
    public String getPAN() {
        return intent.getStringExtra(PAN_FLAG);
    }


    /**
     * 保存IC数据
     *
     * @param data IC数据
     */
    public void set55Field(String data) {
        intent.putExtra(FIELD_55_FLAG, data);
    }

    /**
     * 保存IC数据
     *
     * @param data IC数据
     */
    public void setICData(String data) {
        // Alias of set55Field. Both write the single "icData" key, so whichever is called last
        // wins.
        set55Field(data);
    }

    /**
     * 获取IC卡数据域<br/>
     *
     * @return String IC卡数据域
     */
    public String get55Field() {
        return intent.getStringExtra(FIELD_55_FLAG);
    }

    /**
     * 获取IC卡数据域<br/>
     *
     * @return String IC卡数据域
     */
    public String getICData() {
        return get55Field();
    }

    /**
     * 保存磁道数据
     *
     * @param track 磁道数据
     */
    public void setTrack(String track) {
        // The only track key here is TRACK2_FLAG, so every setTrack call lands under "track2".
        intent.putExtra(TRACK2_FLAG, track);
    }

    /**
     * 获取磁道数据
     *
     * @return String 磁道数据
     */
    public String getTrack() {
        return intent.getStringExtra(TRACK2_FLAG);
    }

    /**
     * 保存有效期
     *
     * @param data 有效期
     */
    public void setExpiredDate(String data) {
        intent.putExtra(EXPIRED_DATE_FLAG, data);
    }

    /**
     * 获取有效期
     *
     * @return String 有效期
     */
    public String getExpiredDate() {
        return intent.getStringExtra(EXPIRED_DATE_FLAG);
    }

    /**
     * 保存电子现金余额
     *
     * @param data 电子现金余额
     */
    public void setECBalance(String data) {
        // The key is "ec_balance", not the "balance" used by OutputPBOCResult, so the two balance
        // getters never see each other's value.
        intent.putExtra(EC_BALANCE, data);
    }

    /**
     * 获取电子现金余额
     *
     * @return String 电子现金余额
     */
    public String getECBalance() {
        return intent.getStringExtra(EC_BALANCE);
    }

    /**
     * 保存交易日期
     *
     * @param date 交易日期
     */
    public void setDate(String date) {
        intent.putExtra(PAYMENT_DATE, date);
    }

    /**
     * 获取交易日期
     *
     * @return String 交易日期
     */
    public String getDate() {
        return intent.getStringExtra(PAYMENT_DATE);
    }

    /**
     * 保存交易时间
     *
     * @param time 交易时间
     */
    public void setTime(String time) {
        intent.putExtra(PAYMENT_TIME, time);
    }

    /**
     * 获取交易时间
     *
     * @return String 交易时间
     */
    public String getTime() {
        return intent.getStringExtra(PAYMENT_TIME);
    }
}
