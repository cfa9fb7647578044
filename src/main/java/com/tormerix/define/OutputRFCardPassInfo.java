/*
 * Wraps an Intent to pass a contactless card's type as an int and its serial number as bytes,
 * storing each as an extra on the inherited intent.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputRFCardPassInfo extends BaseDecoration {
    private static final String CARD_TYPE_FLAG = "cardType";
    private static final String SERIALNO		= "mserialno";

    public OutputRFCardPassInfo(Intent intent) {
        super(intent);
    }

    public void setRFCardType(int cardType) {
        intent.putExtra(CARD_TYPE_FLAG, cardType);
    }

    public int getRFCardType() {
        // Reads -1 when no type was stored.
        return intent.getIntExtra(CARD_TYPE_FLAG, -1);
    }

    public void setSERIALNO(byte[] serialNo) {
        intent.putExtra(SERIALNO, serialNo);
    }

    public byte[] getSERIALNO() {
        return intent.getByteArrayExtra(SERIALNO);
    }

}
