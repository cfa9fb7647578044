package com.pos.sdk.security;

/** Events of the security service (PED): PIN entry, PIN verification, self check, sensors. */
interface IPosSecurityListener {
    void onInfo(int arg1, int arg2);
    void onError(int arg1, int arg2);
    void onKeyboardShow(in byte[] keyMap, int count);
    void onKeyboardInput(int keyValue);
    void onPedPinBlockRet(int errCode, in byte[] pinBlock);
    void onPedVerifyPin(int errCode, in byte[] result);
    void onHwSelfCheckRet(int checkMask, int checkRet);
    void onHwSensorTriggered(int num, in byte[] sensorValue, in byte[] triggerTime);
    void onPedKeyManageRet(int retVal);
}
