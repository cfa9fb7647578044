package com.pos.sdk.accessory;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.utils.PosByteArray;

/** The terminal's accessory service "com.pos.service.accessory": versions, clock, LEDs, beeper, raw SP commands. */
interface IPosAccessoryService {
    void setDateTime(in byte[] date);
    byte[] getDateTime();
    String getSpVersion();
    String getApVersion();
    String getSdkVersion();
    String getVersion(int idx);
    void setLed(int ledId, boolean light);
    void setLedFlash(int ledId, int onTime, int offTime);
    void setBeep(boolean beepState, int freq, int durationMs);
    void setRFRegister(int type, int addr, int value);
    int getRFRegister(in byte[] rawCmd, out PosByteArray resp);
    int getAttackedLogs(in byte[] rawCmd, out PosByteArray resp);
    int switchI2CInteractive(in byte[] rawCmd, out PosByteArray resp);
    int transmitRawCmd(boolean isRespNeeded, in byte[] rawCmd, out PosByteArray resp);
    int getRFRegisterValue(int cmd, int type);
    int setFactoryFlag(int type);
    int getFactoryFlag(int type);
    int clearFactoryFlag(int type);
    int setRFRegisterRaw(in byte[] rawCmd);
    int setRFTempRegisterRaw(in byte[] rawCmd);
    int getRFTempRegisterValueRaw(in byte[] rawCmd, out PosByteArray resp);
    int setParameters(in byte[] rawCmd, out PosByteArray resp);
    int setProperty(String name, String value);
    int getSystemInfo(in byte[] rawCmd, out PosByteArray resp);
    int setScannerLed(boolean on);
    int openCashbox();
    String getSpVersionEx(int serialIdx);
    int setParametersEx(int serialIdx, in byte[] rawCmd, out PosByteArray resp);
    int transmitRawCmdEx(int spIdx, boolean isRespNeeded, in byte[] rawCmd, out PosByteArray resp);
    int setSpCmdTimeout(int spIdx, long timeout);
    int setSpSystemInfo(int spIdx, in byte[] systemInfo);
    void registerListener(IPosAccessoryListener listener);
    void unregisterListener(IPosAccessoryListener listener);
}
