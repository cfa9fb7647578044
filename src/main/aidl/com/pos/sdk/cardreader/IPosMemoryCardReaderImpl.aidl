package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Contact memory card reader (SLE44xx, AT88SCxx). */
interface IPosMemoryCardReaderImpl {
    int getSupportCardType();
    boolean isSupportCardType(int cardType);
    int open(int cardType, out PosByteArray reset, IBinder cb);
    int close(IBinder cb);
    int read(int cardType, int opFlag, int offset, int readLen, int spFlag, int zoneType, out PosByteArray readData);
    int write(int cardType, int opFlag, int offset, int spFlag, int zoneType, in byte[] data);
    int verify(int cardType, int opFlag, int zoneType, int pLength, in byte[] pBuffer);
    int update(int cardType, int zoneType, int opFlag, int pLength, in byte[] pBuffer);
    int pac(int cardType, int opFlag, int zoneType, int pLength, out PosByteArray pBuffer);
    int status();
    int transmitRawCmd(in byte[] cmd, out PosByteArray result);
}
