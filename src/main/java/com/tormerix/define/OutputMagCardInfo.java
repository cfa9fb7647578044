/*
 * Extends the base magnetic-stripe record with decoded card fields: PAN, masked PAN, expiry date,
 * service code, and tracks 2 and 3 as hex strings. All of them are kept as extras in the same
 * intent that holds the inherited track arrays. Construction needs an existing intent, because
 * there is no empty constructor.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputMagCardInfo extends OutputBaseMagCardInfo {

    /**
     * Lower-case "pan", whereas OutputCardInfoData and OutputPBOCAAData use "PAN"; extra keys are
     * case-sensitive, so a PAN stored through one of those classes is not read here on the same
     * intent.
     */
    public static final String PAN_FLAG = "pan";
    public static final String EXPIRED_DATE_FLAG = "expiredDate";
    public static final String SERVICE_CODE_FLAG = "serviceCode";
    public static final String MASKED_PAN_FLAG = "maskedPAN";
    public static final String TRACK2_HEX_STRING_FLAG = "track2WithHexString";
    public static final String TRACK3_HEX_STRING_FLAG = "track3WithHexString";
    /**
     * 构造方法
     */
    public OutputMagCardInfo(Intent intent) {
        super(intent);
    }

    public String getPAN() {
        return intent.getStringExtra(PAN_FLAG);
    }

    public void setPAN(String pan) {
        intent.putExtra(PAN_FLAG, pan);
    }

    public void setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN_FLAG, maskedPan);
    }

    public String getMaskedPAN() {
        return intent.getStringExtra(MASKED_PAN_FLAG);
    }

    public void setExpiredDate(String expiredDate) {
        intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
    }

    public String getExpiredDate() {
        return intent.getStringExtra(EXPIRED_DATE_FLAG);
    }

    public void setServiceCode(String serviceCode) {
        intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
    }

    public String getServiceCode() {
        return intent.getStringExtra(SERVICE_CODE_FLAG);
    }

    public void setTrack2HexString(String track2HexString) {
        intent.putExtra(TRACK2_HEX_STRING_FLAG, track2HexString);
    }

    public String getTrack2HexString() {
        return intent.getStringExtra(TRACK2_HEX_STRING_FLAG);
    }

    public void setTrack3HexString(String track3HexString) {
        intent.putExtra(TRACK3_HEX_STRING_FLAG, track3HexString);
    }

    public String getTrack3HexString() {
        return intent.getStringExtra(TRACK3_HEX_STRING_FLAG);
    }

}
