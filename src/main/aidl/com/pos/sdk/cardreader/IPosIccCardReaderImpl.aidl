package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Contact IC card reader. */
interface IPosIccCardReaderImpl {
    int open(in byte[] tlvParams, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    int setTransmitApduTimeout(long timeout);
    int setTransmitApduGetRspType(int getRspType);
    int transmitApdu(in byte[] command, out PosByteArray response, out PosByteArray status);
    int close(IBinder cb);
    int setParameters(in byte[] tlvParams);
}
