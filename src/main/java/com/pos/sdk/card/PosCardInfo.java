/*
 * Carries a card's category, type, channel, serial bytes and attribute bytes, and moves them
 * across processes as a Parcelable. writeToParcel, CREATOR and readFromParcel all use one fixed
 * order, three ints then two byte arrays, so any field added or reordered must change all three
 * together. The copy constructor and copyFrom make independent copies of the arrays, while the
 * field constructor keeps the caller's array references.
 */
package com.pos.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PosCardInfo  implements Parcelable{
    public int mCategory;
    public int mCardType;
    public int mCardChannel;
    public byte[] mSerialNum;
    public byte[] mAttribute;

    public static final Creator<PosCardInfo> CREATOR = new Creator<PosCardInfo>() {
        @Override
        public PosCardInfo createFromParcel(Parcel in) {
            int category = in.readInt();
            int cardType = in.readInt();
            int cardChannel = in.readInt();
            // createByteArray returns null when writeToParcel wrote a null array, so a null serial
            // or attribute survives the round trip.
            byte[] sn = in.createByteArray();
            byte[] attribute = in.createByteArray();
            return new PosCardInfo(category, cardType, cardChannel, sn, attribute);
        }

        @Override
        public PosCardInfo[] newArray(int size) {
            return new PosCardInfo[size];
        }
    };

    public PosCardInfo() {
        mCategory = 0;
        mCardType = 0;
        mCardChannel = 0;
        mSerialNum = null;
        mAttribute = null;
    }

    /**
     * The arrays are stored as given, not copied, so later changes to the caller's arrays show
     * through this object.
     */
    public PosCardInfo(int mCategory, int mCardType, int mCardChannel, byte[] mSerialNum, byte[] mAttribute) {
        this.mCategory = mCategory;
        this.mCardType = mCardType;
        this.mCardChannel = mCardChannel;
        this.mSerialNum = mSerialNum;
        this.mAttribute = mAttribute;
    }

    public PosCardInfo(PosCardInfo cardInfo) {
        this.mCategory = cardInfo.mCategory;
        this.mCardType = cardInfo.mCardType;
        this.mCardChannel = cardInfo.mCardChannel;
        // A null source array leaves this field at its default null.
        if(cardInfo.mSerialNum != null)
            this.mSerialNum = Arrays.copyOf(cardInfo.mSerialNum, cardInfo.mSerialNum.length);
        if(cardInfo.mAttribute != null)
            this.mAttribute = Arrays.copyOf(cardInfo.mAttribute, cardInfo.mAttribute.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mCategory);
        dest.writeInt(this.mCardType);
        dest.writeInt(this.mCardChannel);
        dest.writeByteArray(this.mSerialNum);
        dest.writeByteArray(this.mAttribute);
    }

    /**
     * Overwrites every field in place, reading in writeToParcel's order; the parcel must be
     * positioned at the start of such a record.
     */
    public void readFromParcel(Parcel source) {
        this.mCategory = source.readInt();
        this.mCardType = source.readInt();
        this.mCardChannel = source.readInt();
        this.mSerialNum = source.createByteArray();
        this.mAttribute = source.createByteArray();
    }

    public void copyFrom(PosCardInfo info) {
        this.mCategory = info.mCategory;
        this.mCardType = info.mCardType;
        this.mCardChannel = info.mCardChannel;
        // Unlike the copy constructor, a null source array leaves this object's current array in
        // place rather than clearing it. For example, copying from an info whose mSerialNum is
        // null keeps the old serial.
        if(info.mSerialNum != null)
            this.mSerialNum = Arrays.copyOf(info.mSerialNum, info.mSerialNum.length);
        if(info.mAttribute != null)
            this.mAttribute = Arrays.copyOf(info.mAttribute, info.mAttribute.length);
    }

    @Override
    public String toString() {
        String ret = "PosCardInfo:"+
                "mCategory= "+mCategory+", "+
                "mCardType= "+mCardType+", "+
                "mCardChannel= "+mCardChannel+", "+
                "mSerialNum= "+PosUtils.bytesToHexString(mSerialNum)+", "+
                "mAttribute= "+PosUtils.bytesToHexString(mAttribute);
        return ret;
    }
}
