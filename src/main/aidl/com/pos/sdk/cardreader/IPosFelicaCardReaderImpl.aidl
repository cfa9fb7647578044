package com.pos.sdk.cardreader;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.utils.PosByteArray;

/** FeliCa card reader. Parameters cross flattened ("key=value;..."); the lists hold byte[] codes. */
interface IPosFelicaCardReaderImpl {
    int open(IBinder cb);
    int setParameters(String params);
    String getParameters();
    int detect(in byte[] systemCode, int time, int mode);
    PosCardReaderInfo getCardReaderInfo();
    int requestService(in byte[] systemCode, in List nodeCode, out PosByteArray result);
    int readNoSecure(in byte[] idm, in List serviceCode, in List blockList, out PosByteArray result);
    int writeNoSecure(in byte[] idm, in List serviceCode, in List blockList, in List blockData, out PosByteArray result);
    int transmitCmd(in byte[] command, out PosByteArray result);
    int transmitRawCmd(in byte[] command, out PosByteArray result);
    int removeCard();
    int close(IBinder cb);
}
