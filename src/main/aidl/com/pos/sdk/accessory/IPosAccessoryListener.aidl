package com.pos.sdk.accessory;

/** Events of the accessory service (terminal's system processor). */
interface IPosAccessoryListener {
    void onInfo(int infoType, int infoValue);
    void onError(int errCode, int errSource);
    void onTransmitRawCmdRet(in byte[] rawRet);
}
