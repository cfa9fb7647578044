package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key to write into the PED: where it goes (dstKeyType/dstKeyIndex), the key that decrypts it
 * (srcKeyType/srcKeyIndex; type 0 for a plain key), its algorithm and its bytes.
 * The parcel layout is the six ints in this order, then the key.
 */
public class PedKeyInfo implements Parcelable {
    public int srcKeyType;
    public int srcKeyIndex;
    public int dstKeyType;
    public int dstKeyIndex;
    public int algorithm;
    /**
     * keyLen is apart from key.length, because the default key buffer is larger than most keys.
     */
    public int keyLen;
    public byte[] key;

    public static final Creator<PedKeyInfo> CREATOR = new Creator<PedKeyInfo>() {
        @Override
        public PedKeyInfo createFromParcel(Parcel in) {
            // The layout lives only in writeToParcel and readFromParcel; the creator goes through
            // the latter.
            PedKeyInfo info = new PedKeyInfo();
            info.readFromParcel(in);
            return info;
        }

        @Override
        public PedKeyInfo[] newArray(int size) {
            return new PedKeyInfo[size];
        }
    };

    public PedKeyInfo() {
        // 24 bytes is room for a triple-length DES key; keyLen tells the used part, e.g. 16 for a
        // double-length key.
        key = new byte[24];
    }

    /**
     * The key array is stored by reference.
     */
    public PedKeyInfo(int srcKeyType, int srcKeyIndex, int dstKeyType, int dstKeyIndex, int algorithm, int keyLen, byte[] key) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIndex = srcKeyIndex;
        this.dstKeyType = dstKeyType;
        this.dstKeyIndex = dstKeyIndex;
        this.algorithm = algorithm;
        this.keyLen = keyLen;
        this.key = key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(srcKeyType);
        dest.writeInt(srcKeyIndex);
        dest.writeInt(dstKeyType);
        dest.writeInt(dstKeyIndex);
        dest.writeInt(algorithm);
        dest.writeInt(keyLen);
        // The key array goes whole, its spare bytes included, after the six ints.
        dest.writeByteArray(key);
    }

    public void readFromParcel(Parcel source) {
        srcKeyType = source.readInt();
        srcKeyIndex = source.readInt();
        dstKeyType = source.readInt();
        dstKeyIndex = source.readInt();
        algorithm = source.readInt();
        keyLen = source.readInt();
        // The array keeps the written length, which may differ from keyLen and from the default
        // 24.
        key = source.createByteArray();
    }

    /**
     * The key bytes are left out; only their length is shown.
     */
    @Override
    public String toString() {
        return "PedKeyInfo:srcKeyType= " + srcKeyType + ", srcKeyIndex= " + srcKeyIndex
                + ", dstKeyType= " + dstKeyType + ", dstKeyIndex= " + dstKeyIndex
                + ", algorithm= " + algorithm + ", keyLen= " + keyLen;
    }
}
