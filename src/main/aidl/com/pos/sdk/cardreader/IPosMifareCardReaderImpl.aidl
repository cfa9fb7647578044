package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** Mifare (contactless memory) card reader. */
interface IPosMifareCardReaderImpl {
    int open(int tagType, IBinder cb);
    int detect();
    int detectEx(String arg);
    PosCardReaderInfo getCardReaderInfo();
    int transmitApdu(in byte[] req, out PosByteArray resp);
    int transmitRawCmd(in byte[] req, out PosByteArray resp);
    int auth(int sectorBlk, int keyType, in byte[] key, in byte[] uid);
    int read(int flag, int sectorBlk, int length, out PosByteArray data);
    int write(int flag, int sectorBlk, in byte[] data);
    int operate(int operateType, int flag, int srcBlock, int desBlock, in byte[] value);
    int removeCard(int baudrate, int timeout);
    int setCardType(int cardType);
    int close(IBinder cb);
}
