package com.pos.sdk.emvcore;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * Certification authority public key (RSA) of the EMV kernel. The no-argument constructor
 * allocates the buffers at their largest size; ModulLen and ExponentLen tell how much is used.
 */
public class PosEmvCapk implements Parcelable {
    public byte[] RID;/*<! registered application provider identifier */
    /**
     * Java bytes are signed, so toString shows an index above 0x7F as negative; the same holds for
     * HashInd and ArithInd.
     */
    public byte KeyID;/*<! key index */
    public byte HashInd;/*<! hash algorithm indicator */
    public byte ArithInd;/*<! public key algorithm indicator */
    public byte[] Modul;/*<! modulus */
    public int ModulLen;
    public byte[] ExpDate;/*<! expiry date YYMMDD */
    public byte[] CheckSum;/*<! key check sum */
    public byte[] Exponent;/*<! exponent */
    public int ExponentLen;

    public PosEmvCapk() {
        RID = new byte[5];
        // 248 bytes is the largest modulus; ModulLen tells the used part, e.g. 176 for a 1408-bit
        // key.
        Modul = new byte[248];
        // YYMMDD as three BCD bytes, e.g. 25 12 31.
        ExpDate = new byte[3];
        CheckSum = new byte[20];
        // Three bytes fit both usual exponents: 03 (ExponentLen 1) and 01 00 01 (ExponentLen 3).
        Exponent = new byte[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read the fields in this same order; a new field goes into both at
        // the same place.
        dest.writeByteArray(RID);
        dest.writeByte(KeyID);
        dest.writeByte(HashInd);
        dest.writeByte(ArithInd);
        dest.writeByteArray(Modul);
        // The length is sent on its own because Modul always goes whole, all 248 bytes of a
        // default object.
        dest.writeInt(ModulLen);
        dest.writeByteArray(ExpDate);
        dest.writeByteArray(CheckSum);
        dest.writeByteArray(Exponent);
        dest.writeInt(ExponentLen);
    }

    public void readFromParcel(Parcel source) {
        // createByteArray keeps the written length, so arrays read back need not have the
        // constructor's sizes; a null written reads back as null.
        RID = source.createByteArray();
        KeyID = source.readByte();
        HashInd = source.readByte();
        ArithInd = source.readByte();
        Modul = source.createByteArray();
        ModulLen = source.readInt();
        ExpDate = source.createByteArray();
        CheckSum = source.createByteArray();
        Exponent = source.createByteArray();
        ExponentLen = source.readInt();
    }

    public static final Creator<PosEmvCapk> CREATOR = new Creator<PosEmvCapk>() {
        @Override
        public PosEmvCapk createFromParcel(Parcel source) {
            PosEmvCapk capk = new PosEmvCapk();
            capk.readFromParcel(source);
            return capk;
        }

        @Override
        public PosEmvCapk[] newArray(int size) {
            return new PosEmvCapk[size];
        }
    };

    @Override
    public String toString() {
        return "PosEmvCapk:RID= " + PosUtils.bytesToHexString(RID) + ", KeyID= " + KeyID
                + ", HashInd= " + HashInd + ", ArithInd= " + ArithInd
                + ", Modul= " + PosUtils.bytesToHexString(Modul) + ", ModulLen= " + ModulLen
                + ", ExpDate= " + PosUtils.bytesToHexString(ExpDate)
                + ", CheckSum= " + PosUtils.bytesToHexString(CheckSum)
                + ", Exponent= " + PosUtils.bytesToHexString(Exponent) + ", ExponentLen= " + ExponentLen;
    }
}
