/*
 * Carries the identity of a detected card between the card reader service and the app: three
 * integer codes plus a serial number array and an attribute array. Instances cross process
 * boundaries as a Parcelable. writeToParcel, CREATOR and readFromParcel all use one field order:
 * the three ints first, then the serial number array, then the attribute array. The copy
 * constructor and copyFrom duplicate the arrays so the copy does not share them with the source.
 */
package com.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;

/**
 * 该类定义了读卡器的一些基本信息
 */
public class PosCardReaderInfo implements Parcelable {
    public int mCategory;    // 卡的大类
    public int mCardType;    // 卡的类型
    public int mCardChannel; // 卡的通道
    public byte[] mSerialNum;// 卡的序列号
    public byte[] mAttribute;// 卡的属性

    /**
     * All three codes start at 0 and both arrays start as null. Parcel.writeByteArray accepts null
     * and createByteArray gives null back for it, so an empty info survives a parcel round trip
     * unchanged.
     */
    public PosCardReaderInfo() {
        mCategory = 0;
        mCardType = 0;
        mCardChannel = 0;
        mSerialNum = null;
        mAttribute = null;
    }

    /**
     * Stores both arrays by reference, so later changes to the caller's arrays show through in
     * this object.
     */
    public PosCardReaderInfo(int category, int cardType, int cardChannel,
                             byte[] serialNum, byte[] attribute) {
        mCategory = category;
        mCardType = cardType;
        mCardChannel = cardChannel;
        mSerialNum = serialNum;
        mAttribute = attribute;
    }

    /**
     * Arrays.copyOf gives this object its own arrays, so changing the source's arrays afterwards
     * does not affect the copy.
     */
    public PosCardReaderInfo (PosCardReaderInfo src) {
        mCategory = src.mCategory;
        mCardType = src.mCardType;
        mCardChannel = src.mCardChannel;
        if (src.mSerialNum != null)
            mSerialNum = Arrays.copyOf(src.mSerialNum, src.mSerialNum.length);

        if (src.mAttribute != null)
            mAttribute = Arrays.copyOf(src.mAttribute, src.mAttribute.length);
    }

    /*
     * Parcelable implement
     */
    public int describeContents() {
        return 0;
    }

    /**
     * This write order must match createFromParcel and readFromParcel exactly. Swapping any two
     * writes would shift every later read.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCategory);
        out.writeInt(mCardType);
        out.writeInt(mCardChannel);
        out.writeByteArray(mSerialNum);
        out.writeByteArray(mAttribute);
    }

    public static final Parcelable.Creator<PosCardReaderInfo> CREATOR =
            new Parcelable.Creator<PosCardReaderInfo>() {
        public PosCardReaderInfo createFromParcel(Parcel in) {
            int category = in.readInt();
            int cardType = in.readInt();
            int cardChannel = in.readInt();
            byte[] SN = in.createByteArray();
            byte[] attr = in.createByteArray();
            return new PosCardReaderInfo(category, cardType, cardChannel, SN, attr);
        }

        public PosCardReaderInfo[] newArray(int size) {
            return new PosCardReaderInfo[size];
        }
    };

    /**
     * Return a string containing a concise, human-readable description of this cardReaderInfo.
     * @return A printable representation of this object.
     */
    @Override
    public String toString() {
        // Builds text such as "PosCardReaderInfo:mCategory= 1, mCardType= 2, mCardChannel= 0,
        // mSerialNum= …, mAttribute= …", with the arrays rendered by PosUtils.bytesToHexString.
        String result = "PosCardReaderInfo:";
        String mCategoryStr = "mCategory= " + mCategory + ", ";
        String mCardTypeStr = "mCardType= " + mCardType + ", ";
        String mCardChannelStr = "mCardChannel= " + mCardChannel + ", ";
        String mSerialNumStr = "mSerialNum= " + PosUtils.bytesToHexString(mSerialNum) + ", ";
        String mAttributeStr = "mAttribute= " + PosUtils.bytesToHexString(mAttribute);

        result += mCategoryStr + mCardTypeStr + mCardChannelStr +
                         mSerialNumStr + mAttributeStr;

        return result;
    }

    /**
     * Overwrites every field of an existing object, reading in the order writeToParcel wrote. Both
     * arrays are replaced with new ones rather than filled in place.
     */
    public void readFromParcel(Parcel in) {
        mCategory = in.readInt();
        mCardType = in.readInt();
        mCardChannel = in.readInt();
        mSerialNum = in.createByteArray();
        mAttribute = in.createByteArray();
    }

    public void copyFrom(PosCardReaderInfo src) {
        mCategory = src.mCategory;
        mCardType = src.mCardType ;
        mCardChannel = src.mCardChannel;
        if (src.mSerialNum != null)
            mSerialNum = Arrays.copyOf(src.mSerialNum, src.mSerialNum.length);

        if (src.mAttribute != null)
            mAttribute = Arrays.copyOf(src.mAttribute, src.mAttribute.length);
    }
}
