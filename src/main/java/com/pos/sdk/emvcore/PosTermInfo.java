package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Terminal switches of the EMV kernel; each is a flag byte (0 off, 1 on) except bTransType.
 */
public class PosTermInfo implements Parcelable {
    public byte bTermEcSpt;/*<! electronic cash supported */
    public byte bExceptionFile;/*<! exception file check */
    public byte bForcedOnline;/*<! forced online */
    public byte bSurportPSESel;/*<! PSE selection supported */
    public byte bBypassPIN;/*<! PIN bypass allowed */
    public byte bHolderConfirm;/*<! cardholder confirms the application */
    public byte bTransType;/*<! transaction type */

    /**
     * All flags start at 0, i.e. off.
     */
    public PosTermInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The seven bytes go as one array in field order; readFromParcel takes them back by index,
        // so a new field needs a new index in both.
        dest.writeByteArray(new byte[] {bTermEcSpt, bExceptionFile, bForcedOnline, bSurportPSESel,
                bBypassPIN, bHolderConfirm, bTransType});
    }

    public void readFromParcel(Parcel source) {
        // An array shorter than seven bytes throws ArrayIndexOutOfBoundsException, and a null one
        // throws NullPointerException.
        byte[] b = source.createByteArray();
        bTermEcSpt = b[0];
        bExceptionFile = b[1];
        bForcedOnline = b[2];
        bSurportPSESel = b[3];
        bBypassPIN = b[4];
        bHolderConfirm = b[5];
        bTransType = b[6];
    }

    public static final Creator<PosTermInfo> CREATOR = new Creator<PosTermInfo>() {
        @Override
        public PosTermInfo createFromParcel(Parcel source) {
            PosTermInfo info = new PosTermInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public PosTermInfo[] newArray(int size) {
            return new PosTermInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PosTermInfo:bTermEcSpt= " + bTermEcSpt + ", bExceptionFile= " + bExceptionFile
                + ", bForcedOnline= " + bForcedOnline + ", bSurportPSESel= " + bSurportPSESel
                + ", bBypassPIN= " + bBypassPIN + ", bHolderConfirm= " + bHolderConfirm
                + ", bTransType= " + bTransType;
    }
}
