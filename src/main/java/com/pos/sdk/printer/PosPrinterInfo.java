package com.pos.sdk.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the terminal tells of one printer.
 */
public class PosPrinterInfo implements Parcelable {
    /** Width of a print line in dots; PIXEL_X_UNKNOWN when the printer does not tell. */
    public static final int PIXEL_X_UNKNOWN = 1048575;

    public int mType;
    public String mName;
    public String mAddress;
    public int mPixelX;
    /** Greater than 0 when paper is in. */
    public int mHavePaper;

    public PosPrinterInfo() {
        // A new object reports PIXEL_X_UNKNOWN until a real width arrives, so callers must test
        // for it before sizing output.
        mPixelX = PIXEL_X_UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads in this same order; writeString and readString carry a null name or
        // address through.
        dest.writeInt(mType);
        dest.writeString(mName);
        dest.writeString(mAddress);
        dest.writeInt(mPixelX);
        dest.writeInt(mHavePaper);
    }

    public void readFromParcel(Parcel source) {
        mType = source.readInt();
        mName = source.readString();
        mAddress = source.readString();
        mPixelX = source.readInt();
        mHavePaper = source.readInt();
    }

    public static final Creator<PosPrinterInfo> CREATOR = new Creator<PosPrinterInfo>() {
        @Override
        public PosPrinterInfo createFromParcel(Parcel source) {
            PosPrinterInfo info = new PosPrinterInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public PosPrinterInfo[] newArray(int size) {
            return new PosPrinterInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PosPrinterInfo:mType= " + mType + ", mName= " + mName + ", mAddress= " + mAddress
                + ", mPixelX= " + mPixelX + ", mHavePaper= " + mHavePaper;
    }
}
