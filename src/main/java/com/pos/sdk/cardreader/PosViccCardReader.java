/*
 * Wraps a reader service reached over Binder so callers can run tag commands through plain
 * int-returning methods. The constructor turns an IBinder into the service proxy. open() hands the
 * service a local Binder token and marks the reader open. Every command method then forwards to
 * the proxy. Most commands have short overloads that take the protocol from mMode, which the last
 * inventory call past the open check stored, and pass null where uid is left out. All full
 * overloads share one gate: a null proxy throws NullPointerException, an unopened reader logs and
 * returns -1, and a RemoteException is printed and turned into -1.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.pos.sdk.PosLog;
import com.pos.sdk.utils.PosByteArray;

public class PosViccCardReader {

    private static final String TAG = "PosViccCardReader";

    /**
     * Default mode for the inventory overloads that take no mode; it is stored in mMode like any
     * mode a caller passes.
     */
    public static final int MODE_ISO15693 = 5;

    /**
     * Proxy from Stub.asInterface; it is null if the constructor got a null binder, and every
     * public method checks it before doing anything else.
     */
    private IPosViccCardReaderImpl mCardReader;
    /**
     * Set only by open() and close(), and only when the service returns 0; every command returns
     * -1 while it is false.
     */
    private boolean mDeviceOpened;
    /**
     * One token per instance; the same object goes to the service in both open() and close(), so
     * the service sees one identity for the session.
     */
    private IBinder mCb;
    /**
     * Protocol forwarded by short overloads; it is 0 until an inventory call passes the open
     * check, and then holds the last mode given.
     */
    private int mMode;

    /**
     * Does not contact the service; a bad binder only shows up later, as a NullPointerException
     * from the first method called.
     */
    protected PosViccCardReader(IBinder device) {
        mCardReader = IPosViccCardReaderImpl.Stub.asInterface(device);
        mDeviceOpened = false;
        mCb = new Binder();
    }

    /**
     * Must come before any command; calling it twice logs and returns -1 without a second remote
     * call.
     */
    public int open() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (mDeviceOpened) {
            PosLog.e(TAG, "open:: device is already opened!");
            return -1;
        }

        // Starts at -1 so a RemoteException returns -1 and leaves the reader closed.
        int ret = -1;
        try {
            ret = mCardReader.open(mCb);
            // Only 0 counts as success; for example, a service result of 3 leaves mDeviceOpened
            // false and returns 3 so the caller sees the code.
            mDeviceOpened = (ret == 0) ? true : false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Uses MODE_ISO15693 and slot -1, so mMode becomes that mode for the later short overloads.
     */
    public int inventory(PosByteArray tagNum) {
        return inventory(MODE_ISO15693, -1, tagNum);
    }

    public int inventory(int slot, PosByteArray tagNum) {
        return inventory(MODE_ISO15693, slot, tagNum);
    }

    /**
     * Sets mMode for the whole instance, so call an inventory overload before short overloads that
     * depend on the protocol.
     */
    public int inventory(int mode, int slot, PosByteArray tagNum) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        // Checked before mMode is written, so an inventory call on a closed reader leaves the
        // stored mode unchanged.
        if (!mDeviceOpened) {
            PosLog.e(TAG, "inventory:: device is not opened!");
            return -1;
        }

        try {
            // Stored before the remote call, so the mode sticks even if the call throws; for
            // example, inventory(5, 0, arr) followed by readBlock(3, arr) sends protocol 5.
            mMode = mode;
            // The service result is returned unchanged, so -1 from here cannot be told apart from
            // the local failures above.
            return mCardReader.inventory(mMode, slot, tagNum);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Uses the protocol from the last inventory; uid is required here because no overload fills it
     * in.
     */
    public int quiet(byte[] uid) {
        return quiet(mMode, uid);
    }

    /**
     * Same gate as every full overload: null proxy throws, closed reader returns -1, remote
     * failure returns -1.
     */
    public int quiet(int pcdProtocol, byte[] uid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "quiet:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.quiet(pcdProtocol, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The short readBlock overloads fill in mMode, null uid when none is given, and false for bOpt
     * when none is given.
     */
    public int readBlock(int blockNum, PosByteArray posByteArray) {
        return readBlock(mMode, null, blockNum, false, posByteArray);
    }

    public int readBlock(byte[] uid, int blockNum, PosByteArray posByteArray) {
        return readBlock(mMode, uid, blockNum, false, posByteArray);
    }

    public int readBlock(int blockNum, boolean bOpt, PosByteArray posByteArray) {
        return readBlock(mMode, null, blockNum, bOpt, posByteArray);
    }

    public int readBlock(byte[] uid, int blockNum, boolean bOpt, PosByteArray posByteArray) {
        return readBlock(mMode, uid, blockNum, bOpt, posByteArray);
    }

    /**
     * All four short readBlock overloads end here; PosByteArray is the holder passed to the
     * service with the block request.
     */
    public int readBlock(int pcdProtocol, byte[] uid, int blockNum, boolean bOpt, PosByteArray posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "readBlock:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.readBlock(pcdProtocol, uid, blockNum, bOpt, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The data to write is a plain byte[] even though it is named like the PosByteArray holders
     * used by the reads.
     */
    public int writeBlock(int blockNum, byte[] posByteArray) {
        return writeBlock(mMode, null, blockNum, posByteArray);
    }

    public int writeBlock(byte[] uid, int blockNum, byte[] posByteArray) {
        return writeBlock(mMode, uid, blockNum, posByteArray);
    }

    /**
     * Forwards protocol, uid, block number and data unchanged; no length check is done on this
     * side.
     */
    public int writeBlock(int pcdProtocol, byte[] uid, int blockNum, byte[] posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }
        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeBlock:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.writeBlock(pcdProtocol, uid, blockNum, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The short overloads pass mMode and null uid when none is given.
     */
    public int lockBlock(int blockNum) {
        return lockBlock(mMode, null, blockNum);
    }

    public int lockBlock(byte[] uid, int blockNum) {
        return lockBlock(mMode, uid, blockNum);
    }

    /**
     * Same gate as the other full overloads; the lock result comes straight from the service.
     */
    public int lockBlock(int pcdProtocol, byte[] uid, int blockNum) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockBlock:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.lockBlock(pcdProtocol, uid, blockNum);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Defaults bOpt to false and uid to null; the block range goes to the service as given, with
     * no check on count or start.
     */
    public int readMultiBlock(int startBlNum, int blockCount, PosByteArray posByteArray) {
        return readMultiBlock(mMode, null, startBlNum, blockCount, false, posByteArray);
    }

    public int readMultiBlock(int startBlNum, int blockCount, boolean bOpt, PosByteArray posByteArray) {
        return readMultiBlock(mMode, null, startBlNum, blockCount, bOpt, posByteArray);
    }

    public int readMultiBlock(byte[] uid, int startBlNum, int blockCount, boolean bOpt, PosByteArray posByteArray) {
        return readMultiBlock(mMode, uid, startBlNum, blockCount, bOpt, posByteArray);
    }

    /**
     * All three short readMultiBlock overloads end here.
     */
    public int readMultiBlock(int pcdProtocol, byte[] uid, int startBlNum, int blockCount, boolean bOpt, PosByteArray posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "readMultiBlock:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.readMultiBlock(pcdProtocol, uid, startBlNum, blockCount, bOpt, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The short overloads pass mMode, and null when no uid is given.
     */
    public int writeMultiBlock(int startBlNum, int blockCount, byte[] posByteArray) {
        return writeMultiBlock(mMode, null, startBlNum, blockCount, posByteArray);
    }

    public int writeMultiBlock(byte[] uid, int startBlNum, int blockCount, byte[] posByteArray) {
        return writeMultiBlock(mMode, uid, startBlNum, blockCount, posByteArray);
    }

    /**
     * blockCount and the data array are forwarded separately; nothing here checks that their sizes
     * agree.
     */
    public int writeMultiBlock(int pcdProtocol, byte[] uid, int startBlNum, int blockCount, byte[] posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeMultiBlock:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.writeMultiBlock(pcdProtocol, uid, startBlNum, blockCount, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike most commands, select has no overload without uid.
     */
    public int select(byte[] uid) {
        return select(mMode, uid);
    }

    /**
     * Same gate as the other full overloads; the uid is forwarded as given.
     */
    public int select(int pcdProtocol, byte[] uid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "select:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.select(pcdProtocol, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * With no argument, reset sends mMode and a null uid.
     */
    public int reset() {
        return reset(mMode, null);
    }

    public int reset(byte[] uid) {
        return reset(mMode, uid);
    }

    public int reset(int pcdProtocol, byte[] uid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "reset:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.reset(pcdProtocol, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The afi value is forwarded as an int with no range check on this side.
     */
    public int writeAFI(int afi) {
        return writeAFI(mMode, null, afi);
    }

    public int writeAFI(byte[] uid, int afi) {
        return writeAFI(mMode, uid, afi);
    }

    /**
     * Same gate as the other full overloads.
     */
    public int writeAFI(int pcdProtocol, byte[] uid, int afi) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeAFI:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.writeAFI(pcdProtocol, uid, afi);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The short overloads send mMode, and null when no uid is given.
     */
    public int lockAFI() {
        return lockAFI(mMode, null);
    }

    public int lockAFI(byte[] uid) {
        return lockAFI(mMode, uid);
    }

    public int lockAFI(int pcdProtocol, byte[] uid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockAFI:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.lockAFI(pcdProtocol, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The dsfid value is forwarded as an int with no range check on this side.
     */
    public int writeDSFID(int dsfid) {
        return writeDSFID(mMode, null, dsfid);
    }

    public int writeDSFID(byte[] uid, int dsfid) {
        return writeDSFID(mMode, uid, dsfid);
    }

    /**
     * Same gate as the other full overloads.
     */
    public int writeDSFID(int pcdProtocol, byte[] uid, int dsfid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "writeDSFID:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.writeDSFID(pcdProtocol, uid, dsfid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The short overloads send mMode, and null when no uid is given.
     */
    public int lockDSFID() {
        return lockDSFID(mMode, null);
    }

    public int lockDSFID(byte[] uid) {
        return lockDSFID(mMode, uid);
    }

    public int lockDSFID(int pcdProtocol, byte[] uid) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "lockDSFID:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.lockDSFID(pcdProtocol, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends mMode and a null uid; the PosByteArray goes to the service with the request.
     */
    public int getSystemInfo(PosByteArray posByteArray) {
        return getSystemInfo(mMode, null, posByteArray);
    }

    public int getSystemInfo(byte[] uid, PosByteArray posByteArray) {
        return getSystemInfo(mMode, uid, posByteArray);
    }

    public int getSystemInfo(int pcdProtocol, byte[] uid, PosByteArray posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getSystemInfo:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.getSystemInfo(pcdProtocol, uid, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The range is forwarded unchecked, like readMultiBlock.
     */
    public int getMultiBlockSecurityStatus(int startBlNum, int blockCount, PosByteArray posByteArray) {
        return getMultiBlockSecurityStatus(mMode, null, startBlNum, blockCount, posByteArray);
    }

    public int getMultiBlockSecurityStatus(byte[] uid, int startBlNum, int blockCount, PosByteArray posByteArray) {
        return getMultiBlockSecurityStatus(mMode, uid, startBlNum, blockCount, posByteArray);
    }

    public int getMultiBlockSecurityStatus(int pcdProtocol, byte[] uid, int startBlNum, int blockCount, PosByteArray posByteArray) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "getMultiBlockSecurityStatus:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.getMultiBlockSecurityStatus(pcdProtocol, uid, startBlNum, blockCount, posByteArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes no uid; only the protocol from mMode, the command bytes and the response holder are
     * sent.
     */
    public int transmitRawCmd(byte[] cmd, PosByteArray resp) {
        return transmitRawCmd(mMode, cmd, resp);
    }

    /**
     * The command bytes are passed through without inspection; the return value is whatever the
     * service reports.
     */
    public int transmitRawCmd(int pcdProtocol, byte[] cmd, PosByteArray resp) {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "transmitRawCmd:: device is not opened!");
            return -1;
        }

        try {
            return mCardReader.transmitRawCmd(pcdProtocol, cmd, resp);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Needs an open reader; closing twice logs and returns -1 on the second call.
     */
    public int close() {
        if (mCardReader == null) {
            throw new NullPointerException("mCardReader is null!!");
        }

        if (!mDeviceOpened) {
            PosLog.e(TAG, "close:: device is not opened!");
            return -1;
        }

        // Starts at -1 so a RemoteException returns -1 and leaves the reader marked open.
        int ret = -1;
        try {
            ret = mCardReader.close(mCb);
            // A nonzero result keeps mDeviceOpened true, so commands still pass the gate and
            // close() can be called again.
            mDeviceOpened = (ret == 0) ? false : true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
