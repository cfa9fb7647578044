/*
 * Holds a PBOC AA outcome as extras in the inherited intent: a result code, masked PAN, card
 * sequence number, field 55 IC data, TC data and reversal data. Setters return nothing, and the IC
 * data can be reached under two method names that share one key.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputPBOCAAData extends BaseDecoration {

    public static final String AA_RESULT_CODE_FLAG = "AA_result";
    /**
     * The masked PAN is stored under "PAN", the same key OutputCardInfoData uses for its full PAN,
     * so the two classes would read each other's value on a shared intent.
     */
    public static final String PAN_FLAG = "PAN";
    /**
     * Field 55 data goes under "icData", the key InputPBOCOnlineData also uses for its IC data.
     */
    public static final String FIELD_55_FLAG = "icData";
    public static final String CARD_SEQ_NUM_FLAG = "cardSeqNum";
    public static final String TC_DATA_FLAG = "tcData";
    public static final String REVERSAL_DATA_FLAG = "reversalData";

    public OutputPBOCAAData() {
        super(new Intent());
    }

    public OutputPBOCAAData(Intent intent) {
        super(intent);
    }

    public void setTCData(String tcData) {
        intent.putExtra(TC_DATA_FLAG, tcData);
    }

    public String getTCData() {
        return intent.getStringExtra(TC_DATA_FLAG);
    }

    public void setCardSeqNum(String cardSeqNum) {
        intent.putExtra(CARD_SEQ_NUM_FLAG, cardSeqNum);
    }

    public String getCardSeqNum() {
        return intent.getStringExtra(CARD_SEQ_NUM_FLAG);
    }

    public void setMaskedPAN(String maskedPAN) {
        intent.putExtra(PAN_FLAG, maskedPAN);
    }

    public String getMaskedPan() {
        return intent.getStringExtra(PAN_FLAG);
    }

    public void set55Field(String data) {
        intent.putExtra(FIELD_55_FLAG, data);
    }

    // 和“set55Field”方法相同
    public void setICData(String data) {
        set55Field(data);
    }

    public String get55Field() {
        return intent.getStringExtra(FIELD_55_FLAG);
    }

    // 和“get55Field”方法相同
    public String getICData() {
        return get55Field();
    }

    public void setReversalData(String reversalData) {
        intent.putExtra(REVERSAL_DATA_FLAG, reversalData);
    }

    public String getReversalData() {
        return intent.getStringExtra(REVERSAL_DATA_FLAG);
    }

    public void setAAResult(int result) {
        intent.putExtra(AA_RESULT_CODE_FLAG, result);
    }

    public int getAAResult() {
        // Returns -1 when setAAResult was never called.
        return intent.getIntExtra(AA_RESULT_CODE_FLAG, -1);
    }
}
