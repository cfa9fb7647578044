/*
 * Holds card details read from an IC card as string extras in an intent supplied by the caller:
 * PAN, masked PAN, service code, sequence number, expiry date, track 2 in two forms, and IC data.
 * Each value has a void setter and a getter on its own key, and a getter returns null for a value
 * that was never set.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputCardInfoData extends BaseDecoration {

    public static final String PAN_FLAG = "PAN";
    public static final String CARD_SN_FLAG = "cardSequenceNumber";
    public static final String EXPIRED_DATE_FLAG = "expiredDate";

    /**
     * IC卡取到的二磁道值
     */
    public static final String TRACK2_FLAG = "track2";
    /**
     * IC卡取到的原始二磁道值
     */
    public static final String TRACK2_HEX_STRING_FLAG = "track2Ex";
    public static final String MASKED_PAN_FLAG = "maskedPAN";
    public static final String SERVICE_CODE_FLAG = "serviceCode";
    /**
     * Keyed "ic_data", not the "icData" key used by InputPBOCOnlineData and OutputPBOCAAData, so a
     * value stored through one of those classes is not read here even on the same intent.
     */
    public static final String IC_DATA_FLAG = "ic_data";

    /**
     * Unlike most classes in this package, there is no no-argument constructor, so the caller must
     * pass the intent that backs the object.
     */
    public OutputCardInfoData(Intent intent) {
        super(intent);
    }

    public void setPAN(String pan) {
        intent.putExtra(PAN_FLAG, pan);
    }

    public String getPAN() {
        return intent.getStringExtra(PAN_FLAG);
    }

    public void setServiceCode(String serviceCode) {
        intent.putExtra(SERVICE_CODE_FLAG, serviceCode);
    }

    public String getServiceCode() {
        return intent.getStringExtra(SERVICE_CODE_FLAG);
    }

    public void setCardSN(String cardSN) {
        intent.putExtra(CARD_SN_FLAG, cardSN);
    }

    public String getCardSN() {
        return intent.getStringExtra(CARD_SN_FLAG);
    }

    public void setExpiredDate(String expiredDate) {
        intent.putExtra(EXPIRED_DATE_FLAG, expiredDate);
    }

    public String getExpiredDate() {
        return intent.getStringExtra(EXPIRED_DATE_FLAG);
    }

    /**
     * Despite the generic name, this stores under the track-2 key.
     */
    public void setTrack(String track2) {
        intent.putExtra(TRACK2_FLAG, track2);
    }

    public String getTrack() {
        return intent.getStringExtra(TRACK2_FLAG);
    }

    public void setTrackHexString(String track2HexString) {
        intent.putExtra(TRACK2_HEX_STRING_FLAG, track2HexString);
    }

    public String getTrackHexString() {
        return intent.getStringExtra(TRACK2_HEX_STRING_FLAG);
    }

    public void setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN_FLAG, maskedPan);
    }

    public String getMaskedPAN() {
        return intent.getStringExtra(MASKED_PAN_FLAG);
    }

    public void setICData(String icData) {
        intent.putExtra(IC_DATA_FLAG, icData);
    }

    public String getICData() {
        return intent.getStringExtra(IC_DATA_FLAG);
    }
}
