package com.pos.sdk.card;

import android.app.ActivityThread;
import android.os.Bundle;

import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.utils.PosByteArray;

/**
 * Stand-in for the terminal's card manager (a device service of the terminal maker, not in this
 * tree). A plain device stand-in with the members the tree calls: it reaches the card through the
 * card-reader service's readers (PosCardReaderManager: ICC, PICC, Mifare, magnetic), so the card
 * is whatever the card-reader service presents. Categories: 1 ICC, 2 PICC, 4 magnetic.
 */
public class PosCardManager {
    private static PosCardManager sInstance;
    private int mCategory = 0;

    public static synchronized PosCardManager getDefault() {
        if (sInstance == null) {
            sInstance = new PosCardManager();
        }
        return sInstance;
    }

    private static PosCardReaderManager readers() {
        return PosCardReaderManager.getDefault(ActivityThread.currentApplication());
    }

    /** Opens the readers of the category (1 ICC, 2 PICC, 4 magnetic); 0 when one opened. */
    public synchronized int open(int category, Bundle params) {
        close();
        mCategory = category;
        int ret = -1;
        if ((category & 1) != 0 && readers().getIccCardReader() != null) {
            readers().getIccCardReader().open();
            ret = 0;
        }
        if ((category & 2) != 0 && readers().getPiccCardReader() != null) {
            readers().getPiccCardReader().open();
            ret = 0;
        }
        if ((category & 4) != 0 && readers().getMagCardReader() != null) {
            readers().getMagCardReader().open();
            ret = 0;
        }
        return ret;
    }

    public synchronized int resetCard() {
        PosIccCardReader icc = readers().getIccCardReader();
        return icc == null ? -1 : icc.reset();
    }

    /** Waits up to timeoutMs (0: one look) for a card in an opened reader; 0 when one is there. */
    public int detectCard(Bundle params, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            if (((mCategory & 1) != 0 && readers().getIccCardReader().detect() == 0)
                    || ((mCategory & 2) != 0 && readers().getPiccCardReader().detect() == 0)
                    || ((mCategory & 4) != 0 && readers().getMagCardReader().detect() == 0)) {
                return 0;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return -1;
            }
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    /**
     * Fills info from the reader of the category (1 ICC: ATR in mAttribute; 2 Mifare/PICC and 4
     * magnetic: serial number); returns the length of the data filled, -1 when none.
     */
    public int getCardInfo(int category, PosCardInfo info) {
        PosCardReaderInfo r = null;
        if (category == 1) {
            r = readers().getIccCardReader().getCardReaderInfo();
        } else if (category == 2) {
            PosMifareCardReader m1 = readers().getMifareCardReader();
            r = m1 == null ? null : m1.getCardReaderInfo();
            if (r == null || r.mSerialNum == null) {
                r = readers().getPiccCardReader().getCardReaderInfo();
            }
        } else if (category == 4) {
            PosMagCardReader mag = readers().getMagCardReader();
            r = mag == null ? null : mag.getCardReaderInfo();
        }
        if (r == null) {
            return -1;
        }
        info.mCategory = category;
        info.mCardType = r.mCardType;
        info.mCardChannel = r.mCardChannel;
        info.mSerialNum = r.mSerialNum;
        info.mAttribute = r.mAttribute;
        byte[] data = category == 1 ? r.mAttribute : r.mSerialNum;
        return data == null ? -1 : data.length;
    }

    /**
     * Sends the command to the card in the ICC slot, or else to the card in the contactless
     * field; rsp gets the response data, sw the two status bytes. 0 when the card answered.
     */
    public int transmitApduToCard(byte[] cmd, int len, PosByteArray rsp, PosByteArray sw) {
        byte[] command = new byte[len];
        System.arraycopy(cmd, 0, command, 0, len);
        PosByteArray data = new PosByteArray();
        PosByteArray status = new PosByteArray();
        int ret = -1;
        PosIccCardReader icc = readers().getIccCardReader();
        if (icc != null) {
            icc.open();
            if (icc.detect() == 0) {
                ret = icc.transmitApdu(command, data, status);
            }
        }
        if (ret != 0) {
            PosPiccCardReader picc = readers().getPiccCardReader();
            if (picc == null) {
                return -1;
            }
            picc.open();
            data = new PosByteArray();
            status = new PosByteArray();
            ret = picc.transmitApdu(command, data, status);
        }
        if (ret != 0) {
            return ret;
        }
        byte[] d = data.buffer == null ? new byte[0] : data.buffer;
        int dl = Math.min(d.length, data.len);
        byte[] s;
        if (status.buffer != null && status.len >= 2) {
            s = new byte[]{status.buffer[0], status.buffer[1]};
        } else if (dl >= 2) {
            // the contactless reader hands the status bytes at the end of the response
            s = new byte[]{d[dl - 2], d[dl - 1]};
            dl -= 2;
        } else {
            return -1;
        }
        byte[] out = new byte[dl];
        System.arraycopy(d, 0, out, 0, dl);
        put(rsp, out);
        put(sw, s);
        return 0;
    }

    public int removeCard(Bundle params) {
        PosPiccCardReader picc = readers().getPiccCardReader();
        return picc == null ? -1 : picc.removeCard();
    }

    public synchronized int close() {
        if ((mCategory & 1) != 0) {
            readers().getIccCardReader().close();
        }
        if ((mCategory & 2) != 0) {
            readers().getPiccCardReader().close();
        }
        if ((mCategory & 4) != 0) {
            readers().getMagCardReader().close();
        }
        mCategory = 0;
        return 0;
    }

    /** Writes into the holder's own array when it is long enough, as the device service does. */
    private static void put(PosByteArray holder, byte[] data) {
        if (holder.buffer != null && holder.buffer.length >= data.length) {
            System.arraycopy(data, 0, holder.buffer, 0, data.length);
        } else {
            holder.buffer = data;
        }
        holder.len = data.length;
    }
}
