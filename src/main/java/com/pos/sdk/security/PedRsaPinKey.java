/*
 * Carries a card's offline PIN encipherment key, made of a random number, a public exponent and a
 * modulus, across Android binder calls as a Parcelable. writeToParcel writes the three byte arrays
 * as random, then exponent, then modulus. CREATOR and readFromParcel both read them back in that
 * same order, so all three methods must change together.
 */
package com.pos.sdk.security;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

/**
 * The card's RSA PIN encipherment key for offline enciphered PIN: the card's random number,
 * the public exponent and the modulus.
 */
public class PedRsaPinKey implements Parcelable {
    public byte[] random;
    public byte[] exponent;
    public byte[] modulus;

    public static final Creator<PedRsaPinKey> CREATOR = new Creator<PedRsaPinKey>() {
        @Override
        public PedRsaPinKey createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; swapping two reads would silently mix up
            // the fields.
            byte[] random = in.createByteArray();
            byte[] exponent = in.createByteArray();
            byte[] modulus = in.createByteArray();
            return new PedRsaPinKey(random, exponent, modulus);
        }

        @Override
        public PedRsaPinKey[] newArray(int size) {
            return new PedRsaPinKey[size];
        }
    };

    /**
     * Allocates zero-filled arrays of 8, 3 and 248 bytes for a caller to fill in.
     */
    public PedRsaPinKey() {
        random = new byte[8];
        exponent = new byte[3];
        modulus = new byte[248];
    }

    /**
     * Keeps the caller's arrays by reference, so later changes to them show through this object.
     */
    public PedRsaPinKey(byte[] random, byte[] exponent, byte[] modulus) {
        this.random = random;
        this.exponent = exponent;
        this.modulus = modulus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(random);
        dest.writeByteArray(exponent);
        dest.writeByteArray(modulus);
    }

    /**
     * Replaces all three references with new arrays from the parcel.
     */
    public void readFromParcel(Parcel source) {
        random = source.createByteArray();
        exponent = source.createByteArray();
        modulus = source.createByteArray();
    }

    @Override
    public String toString() {
        // A null array prints as "null", because bytesToHexString returns null for it.
        return "PedRsaPinKey:random= " + PosUtils.bytesToHexString(random) + ", exponent= "
                + PosUtils.bytesToHexString(exponent) + ", modulus= " + PosUtils.bytesToHexString(modulus);
    }
}
