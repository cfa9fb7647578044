package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Magnetic stripe reader. */
interface IPosMagCardReaderImpl {
    int open(int dataType, int version, int id, IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    byte[] getTraceData(int traceNo);
    int close(IBinder cb);
}
