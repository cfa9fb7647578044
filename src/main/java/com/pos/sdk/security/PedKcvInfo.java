package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * Key check value data handed to the PED with a key or a KCV request.
 * checkMode 0: no check; 1: checkBuf holds the KCV length then the KCV bytes
 * (for PedGetKcv: the length then the data to encrypt).
 */
public class PedKcvInfo implements Parcelable {
    public int checkMode;
    public byte[] checkBuf;

    public static final Creator<PedKcvInfo> CREATOR = new Creator<PedKcvInfo>() {
        @Override
        public PedKcvInfo createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; the array is taken over, not copied.
            int checkMode = in.readInt();
            byte[] checkBuf = in.createByteArray();
            return new PedKcvInfo(checkMode, checkBuf);
        }

        @Override
        public PedKcvInfo[] newArray(int size) {
            return new PedKcvInfo[size];
        }
    };

    public PedKcvInfo() {
        checkMode = 0;
        // Five bytes fit checkMode 1 with a 4-byte KCV: {4, k1, k2, k3, k4}. With checkMode 0 the
        // buffer is not used.
        checkBuf = new byte[5];
    }

    /**
     * The array is stored by reference.
     */
    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checkMode);
        // writeByteArray sends the length along, so a null or longer buffer comes back the same.
        dest.writeByteArray(checkBuf);
    }

    public void readFromParcel(Parcel source) {
        checkMode = source.readInt();
        checkBuf = source.createByteArray();
    }

    @Override
    public String toString() {
        return "PedKcvInfo:checkMode= " + checkMode + ", checkBuf= " + PosUtils.bytesToHexString(checkBuf);
    }
}
