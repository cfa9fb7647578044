package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** PSAM card reader (several slots). */
interface IPosPsamCardReaderImpl {
    int getNumberOfSlots();
    int open(int slot, in byte[] tlvParams, IBinder cb);
    int detect();
    int reset();
    PosCardReaderInfo getCardReaderInfo();
    int setTransmitApduTimeout(long timeout);
    int setTransmitApduGetRspType(int getRspType);
    int transmitApdu(in byte[] apdu, out PosByteArray response, out PosByteArray statusWord);
    int close(IBinder cb);
    int switchSlot(int slot, in byte[] tlvParams);
}
