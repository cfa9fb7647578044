package com.pos.sdk.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the printer's current job.
 */
public class PosPrintStateInfo implements Parcelable {
    /** 1 when the job has finished. */
    public int mState;

    /**
     * mState starts at 0, so a new object does not read as finished.
     */
    public PosPrintStateInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One int only; readFromParcel must stay in step with it.
        dest.writeInt(mState);
    }

    public void readFromParcel(Parcel source) {
        mState = source.readInt();
    }

    public static final Creator<PosPrintStateInfo> CREATOR = new Creator<PosPrintStateInfo>() {
        @Override
        public PosPrintStateInfo createFromParcel(Parcel source) {
            PosPrintStateInfo info = new PosPrintStateInfo();
            info.readFromParcel(source);
            return info;
        }

        @Override
        public PosPrintStateInfo[] newArray(int size) {
            return new PosPrintStateInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PosPrintStateInfo:mState= " + mState;
    }
}
