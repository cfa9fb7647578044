package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Contactless (PICC) card reader. */
interface IPosPiccCardReaderImpl {
    int open(IBinder cb);
    int detect(String driverName);
    PosCardReaderInfo getCardReaderInfo();
    int transmitApdu(in byte[] req, out PosByteArray resp, out PosByteArray strDriver);
    int transmitRawCmd(in byte[] req, out PosByteArray resp);
    int getCurrentOperation();
    int removeCard(int baudrate, int timeout);
    int close(IBinder cb);
}
