/*
 * Stand-in for the terminal's accessory service "com.pos.service.accessory" (its system
 * processor): versions, clock, LEDs, beeper, raw commands. LED (the scanner's too: setScannerLed,
 * or parameter 8F 01 on/off), beeper and raw-command calls are kept in Terminal for the run to
 * read; raw commands are answered to the listeners with a frame echoing the command (status
 * 00 00, or FD A7 while Terminal.setPaperOut(true)).
 */
package terminal;

import android.os.RemoteException;

import com.pos.sdk.accessory.IPosAccessoryListener;
import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.sdk.utils.PosByteArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AccessoryService extends IPosAccessoryService.Stub {
    /** Versions by PosAccessoryManager.VERSION_TYPE_*: x.y.z_YYYYMMDD, serial numbers. */
    private static final String[] VERSIONS = {null, "1.2.5_20180315", "1.0.3_20180315", "1.0.8_20180601",
            "1.1.0_20171201", "2.1.40_20180528", "PSN0000000001", "DSN0000000001", "DSN0000000002", "3.18.31_20180601"};

    private final List<IPosAccessoryListener> listeners = new ArrayList<IPosAccessoryListener>();
    private final Map<String, String> properties = new HashMap<String, String>();
    private long clockOffsetMs;

    synchronized void reset() {
        properties.clear();
        clockOffsetMs = 0;
    }

    /** The terminal's clock, BCD YYMMDDhhmmss. */
    @Override
    public synchronized void setDateTime(byte[] date) {
        try {
            Date set = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).parse(Terminal.toHex(date));
            clockOffsetMs = set.getTime() - System.currentTimeMillis();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("date is not BCD YYMMDDhhmmss: " + Terminal.toHex(date));
        }
    }

    @Override
    public synchronized byte[] getDateTime() {
        Date now = new Date(System.currentTimeMillis() + clockOffsetMs);
        return Terminal.hex(new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(now));
    }

    @Override
    public String getSpVersion() {
        return VERSIONS[1];
    }

    @Override
    public String getApVersion() {
        return VERSIONS[3];
    }

    @Override
    public String getSdkVersion() {
        return VERSIONS[5];
    }

    @Override
    public String getVersion(int idx) {
        return idx > 0 && idx < VERSIONS.length ? VERSIONS[idx] : "";
    }

    @Override
    public void setLed(int ledId, boolean light) {
        Terminal.led(ledId, light);
    }

    @Override
    public void setLedFlash(int ledId, int onTime, int offTime) {
        Terminal.ledFlash(ledId, onTime, offTime);
    }

    @Override
    public void setBeep(boolean beepState, int freq, int durationMs) {
        if (beepState) {
            Terminal.beep(freq, durationMs);
        }
    }

    @Override
    public void setRFRegister(int type, int addr, int value) {
    }

    @Override
    public int getRFRegister(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public int getAttackedLogs(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public int switchI2CInteractive(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public int transmitRawCmd(boolean isRespNeeded, byte[] rawCmd, PosByteArray resp) throws RemoteException {
        byte[] reply = reply(rawCmd, Terminal.rawCommand(rawCmd));
        if (isRespNeeded) {
            fill(resp, reply);
        }
        for (IPosAccessoryListener l : listeners()) {
            l.onTransmitRawCmdRet(reply);
        }
        return 0;
    }

    /** Reply frame: STX, length, the command's two header bytes, status, ETX, LRC. */
    private static byte[] reply(byte[] cmd, boolean paperOut) {
        byte[] r = {0x02, 0x00, 0x04, cmd != null && cmd.length > 3 ? cmd[3] : 0,
                cmd != null && cmd.length > 4 ? cmd[4] : 0, 0, 0, 0x03, 0};
        if (paperOut) {
            r[5] = (byte) 0xFD;
            r[6] = (byte) 0xA7;
        }
        for (int i = 1; i < r.length - 1; i++) {
            r[r.length - 1] ^= r[i];
        }
        return r;
    }

    @Override
    public int getRFRegisterValue(int cmd, int type) {
        return 0;
    }

    @Override
    public int setFactoryFlag(int type) {
        return 0;
    }

    @Override
    public int getFactoryFlag(int type) {
        return 0;
    }

    @Override
    public int clearFactoryFlag(int type) {
        return 0;
    }

    @Override
    public int setRFRegisterRaw(byte[] rawCmd) {
        return 0;
    }

    @Override
    public int setRFTempRegisterRaw(byte[] rawCmd) {
        return 0;
    }

    @Override
    public int getRFTempRegisterValueRaw(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public int setParameters(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public synchronized int setProperty(String name, String value) {
        properties.put(name, value);
        return 0;
    }

    @Override
    public int getSystemInfo(byte[] rawCmd, PosByteArray resp) {
        return fill(resp, new byte[0]);
    }

    @Override
    public int setScannerLed(boolean on) {
        Terminal.scannerLed(0, on);
        return 0;
    }

    @Override
    public int openCashbox() {
        return 0;
    }

    @Override
    public String getSpVersionEx(int serialIdx) {
        return serialIdx == 0 ? VERSIONS[1] : null;
    }

    @Override
    public int setParametersEx(int serialIdx, byte[] rawCmd, PosByteArray resp) {
        if (serialIdx != 0) {
            return -1;
        }
        if (rawCmd != null && rawCmd.length == 3 && (rawCmd[0] & 0xFF) == 0x8F) { // scanner LED: 8F 01 on
            Terminal.scannerLed(serialIdx, rawCmd[2] != 0);
        }
        return fill(resp, new byte[0]);
    }

    @Override
    public int transmitRawCmdEx(int spIdx, boolean isRespNeeded, byte[] rawCmd, PosByteArray resp) throws RemoteException {
        return spIdx == 0 ? transmitRawCmd(isRespNeeded, rawCmd, resp) : -1;
    }

    @Override
    public int setSpCmdTimeout(int spIdx, long timeout) {
        return spIdx == 0 ? 0 : -1;
    }

    @Override
    public int setSpSystemInfo(int spIdx, byte[] systemInfo) {
        return spIdx == 0 ? 0 : -1;
    }

    @Override
    public synchronized void registerListener(IPosAccessoryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterListener(IPosAccessoryListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<IPosAccessoryListener> listeners() {
        return new ArrayList<IPosAccessoryListener>(listeners);
    }

    /** Fills an out holder (which may be null). */
    static int fill(PosByteArray holder, byte[] data) {
        if (holder != null) {
            holder.buffer = data;
            holder.len = data.length;
        }
        return 0;
    }
}
