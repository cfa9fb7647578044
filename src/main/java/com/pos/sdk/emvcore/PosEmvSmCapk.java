package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * Certification authority public key (SM2) of the EMV kernel: the curve point Px, Py instead
 * of a modulus.
 */
public class PosEmvSmCapk implements Parcelable {
    public byte[] RID;/*<! registered application provider identifier */
    public byte KeyID;/*<! key index */
    public byte HashInd;/*<! hash algorithm indicator */
    public byte ArithInd;/*<! public key algorithm indicator */
    /**
     * Px and Py replace the RSA modulus; at 32 bytes each they have a fixed size, so no length
     * field goes with them.
     */
    public byte[] Px;/*<! x of the public key point */
    public byte[] Py;/*<! y of the public key point */
    public byte[] ExpDate;/*<! expiry date YYMMDD */
    public byte[] checkSum;/*<! key check sum */
    public byte[] Exponent;
    /**
     * The exponent keeps its own length, as in PosEmvCapk.
     */
    public int ExponentLen;

    public PosEmvSmCapk() {
        RID = new byte[5];
        Px = new byte[32];
        Py = new byte[32];
        ExpDate = new byte[3];
        // 32 bytes here, against 20 for the check sum in PosEmvCapk.
        checkSum = new byte[32];
        Exponent = new byte[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads the fields in this same order; a change to one needs the same
        // change in the other.
        dest.writeByteArray(RID);
        dest.writeByte(KeyID);
        dest.writeByte(HashInd);
        dest.writeByte(ArithInd);
        dest.writeByteArray(Px);
        dest.writeByteArray(Py);
        dest.writeByteArray(ExpDate);
        dest.writeByteArray(checkSum);
        dest.writeByteArray(Exponent);
        dest.writeInt(ExponentLen);
    }

    public void readFromParcel(Parcel source) {
        // Arrays take the lengths that were written, not the constructor's 5, 32 and 3; null stays
        // null.
        RID = source.createByteArray();
        KeyID = source.readByte();
        HashInd = source.readByte();
        ArithInd = source.readByte();
        Px = source.createByteArray();
        Py = source.createByteArray();
        ExpDate = source.createByteArray();
        checkSum = source.createByteArray();
        Exponent = source.createByteArray();
        ExponentLen = source.readInt();
    }

    public static final Creator<PosEmvSmCapk> CREATOR = new Creator<PosEmvSmCapk>() {
        @Override
        public PosEmvSmCapk createFromParcel(Parcel source) {
            PosEmvSmCapk capk = new PosEmvSmCapk();
            capk.readFromParcel(source);
            return capk;
        }

        @Override
        public PosEmvSmCapk[] newArray(int size) {
            return new PosEmvSmCapk[size];
        }
    };

    @Override
    public String toString() {
        return "PosEmvSmCapk:RID= " + PosUtils.bytesToHexString(RID) + ", KeyID= " + KeyID
                + ", HashInd= " + HashInd + ", ArithInd= " + ArithInd
                + ", Px= " + PosUtils.bytesToHexString(Px) + ", Py= " + PosUtils.bytesToHexString(Py)
                + ", ExpDate= " + PosUtils.bytesToHexString(ExpDate)
                + ", checkSum= " + PosUtils.bytesToHexString(checkSum)
                + ", Exponent= " + PosUtils.bytesToHexString(Exponent) + ", ExponentLen= " + ExponentLen;
    }
}
