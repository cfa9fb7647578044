package com.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder of a byte array the service fills in (an {@code out} argument of the binder calls):
 * the service sets buffer and len. The parcel layout is the array followed by len.
 */
public class PosByteArray implements Parcelable {
    public byte[] buffer;
    public int len;

    public static final Creator<PosByteArray> CREATOR = new Creator<PosByteArray>() {
        @Override
        public PosByteArray createFromParcel(Parcel in) {
            // The array comes first and len second, as writeToParcel writes them. len is read on
            // its own and need not equal buffer.length.
            byte[] buffer = in.createByteArray();
            int len = in.readInt();
            return new PosByteArray(buffer, len);
        }

        @Override
        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }
    };

    /**
     * With no buffer, toString prints "null" for it.
     */
    public PosByteArray() {
        buffer = null;
        len = 0;
    }

    /**
     * The array is stored by reference, so the caller and this object share it until the service
     * replaces it.
     */
    public PosByteArray(byte[] buffer, int len) {
        this.buffer = buffer;
        this.len = len;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(buffer);
        dest.writeInt(len);
    }

    /**
     * Puts a new array in buffer. An array handed to the constructor is not filled, so read
     * results from buffer.
     */
    public void readFromParcel(Parcel source) {
        buffer = source.createByteArray();
        len = source.readInt();
    }

    @Override
    public String toString() {
        return "PosByteArray:buffer= " + PosUtils.bytesToHexString(buffer) + ", len= " + len;
    }
}
