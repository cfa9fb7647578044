/*
 * Stores magnetic-stripe read results in the inherited intent as two parallel arrays: the track
 * strings and one boolean per track saying whether it was read. The index-based getters map track
 * numbers 1 to 3 onto array positions 0 to 2, and return null or false for an out-of-range number
 * or a missing array.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputBaseMagCardInfo extends BaseDecoration{

    public static final String TRACK_FLAG = "tracks";
    public static final String HAS_TRACK_FLAG = "hasTrack";

    public OutputBaseMagCardInfo() {
        super(new Intent());
    }

    public OutputBaseMagCardInfo(Intent intent) {
        super(intent);
    }

    /**
     * 取到所有磁道信息
     * @return 所有磁道信息，其中第一个元素为一磁道信息，第二个元素为二磁道信息，第三个元素为三磁道信息
     */
    public String[] getTracks() {
        return intent.getStringArrayExtra(TRACK_FLAG);
    }

    /**
     * 设置所有磁道信息
     * @param tracks 所有磁道信息，其中第一个元素为一磁道信息，第二个元素为二磁道信息，第三个元素为三磁道信息
     */
    public OutputBaseMagCardInfo setTracks(String[] tracks) {
        intent.putExtra(TRACK_FLAG, tracks);
        return this;
    }

    /**
     * 取指定序号的磁道信息
     * @param trackIndex 需要获取的磁道标识：0x01代表一道，0x02代表二道，0x03代表三道
     */
    public String getTrack(int trackIndex) {
        //如果序号不在合理范围，返回null
        if (trackIndex < 0x01 || 0x03 < trackIndex) {
            return null;
        }

        //如果取不到任何一道磁道信息，则返回null
        String[] tempTrackStrings = getTracks();
        // A non-null array must hold at least trackIndex elements, or this throws
        // ArrayIndexOutOfBoundsException; e.g. getTrack(2) returns tracks[1], and getTrack(3) on a
        // two-element array throws.
        if (tempTrackStrings == null) {
            return null;
        }

        //否则返回所需磁道信息
        return tempTrackStrings[trackIndex - 1];
    }

    /**
     * 检测是否取到trackIndex指定的磁道
     * @param trackIndex 需要检测的磁道标识：0x01代表一道，0x02代表二道，0x03代表三道
     */
    public boolean hasTrack(int trackIndex) {
        //如果序号不在合理范围，返回false
        if (trackIndex < 0x01 || 0x03 < trackIndex) {
            return false;
        }

        //如果取不到任何一道磁道的存在性，则返回false
        boolean[] tempHasTrack = getHasTracks();
        if (tempHasTrack == null) {
            return false;
        }

        //否则返回所需磁道的存在性
        return tempHasTrack[trackIndex - 1];
    }

    /**
     * 设置所有磁道的存在性
     * @param hasTracks 所有磁道的存在性，其中第一个元素为一磁道信息，第二个元素为二磁道信息，第三个元素为三磁道信息，如果存在对应磁道，则为true，否则为false
     */
    public OutputBaseMagCardInfo setHasTracks(boolean[] hasTracks) {
        intent.putExtra(HAS_TRACK_FLAG, hasTracks);
        return this;
    }

    /**
     * 获取所有磁道的存在性
     * @return 所有磁道的存在性，其中第一个元素为一磁道信息，第二个元素为二磁道信息，第三个元素为三磁道信息，如果存在对应磁道，则为true，否则为false
     */
    public boolean[] getHasTracks() {
        return intent.getBooleanArrayExtra(HAS_TRACK_FLAG);
    }
}
