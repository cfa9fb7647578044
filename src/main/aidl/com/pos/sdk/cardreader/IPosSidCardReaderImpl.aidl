package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Second-generation ID card (SID) reader. Parameters cross flattened ("key=value;..."). */
interface IPosSidCardReaderImpl {
    int open(IBinder cb);
    int detect();
    PosCardReaderInfo getCardReaderInfo();
    int transmitCmd(in byte[] cmd, out PosByteArray recvCmd);
    int transmitRawCmd(in byte[] cmd, out PosByteArray recvCmd);
    int removeCard(int slot, int ledFlag);
    int close(IBinder cb);
    int setParameters(String params);
    String getParameters();
}
