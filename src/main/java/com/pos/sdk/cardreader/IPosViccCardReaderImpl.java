/*
 * Defines a Binder IPC contract whose calls address a card by deviceHandle and uid, with a Stub
 * for the serving side and a Proxy for the calling side. A client gets an implementation from
 * Stub.asInterface. Each Proxy method writes the interface token and its arguments into a Parcel,
 * sends it under a fixed transaction code, and reads back an exception header, an int status and,
 * for calls with a PosByteArray parameter, that array's contents. Stub.onTransact reads the same
 * fields in the same order, calls the subclass's method, and writes the reply in the layout the
 * Proxy expects. The two sides work only while transaction codes, field order and DESCRIPTOR match
 * exactly.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Every method returns the int status that the implementation produces, and RemoteException covers
 * failures of the Binder transport. Each PosByteArray parameter is output only: the value a caller
 * passes is never sent, and the Proxy fills it from the reply.
 */
public interface IPosViccCardReaderImpl extends IInterface {
    /**
     * The IBinder goes over as a strong binder object rather than as data, so the implementation
     * receives a live binder reference; close takes one the same way.
     */
    int open(IBinder iBinder) throws RemoteException;

    /**
     * afi and nSlotsIndicator travel as plain ints. The result goes into posByteArray only when
     * the caller passes a non-null object.
     */
    int inventory(int afi, int nSlotsIndicator, PosByteArray posByteArray) throws RemoteException;

    int quiet(int deviceHandle, byte[] uid) throws RemoteException;

    /**
     * isMulti goes over as the int 1 or 0, and the serving side treats any nonzero value as true.
     */
    int readBlock(int deviceHandle, byte[] uid, int nBlockNumber, boolean isMulti, PosByteArray blockData)
            throws RemoteException;

    /**
     * uid and blockData travel as separate byte arrays, written in that order after deviceHandle,
     * with nBlockNumber between them.
     */
    int writeBlock(int deviceHandle, byte[] uid, int nBlockNumber, byte[] blockData)
            throws RemoteException;

    int lockBlock(int deviceHandle, byte[] uid, int nBlockNumber) throws RemoteException;

    /**
     * nBlockNumber and nNumberOfBlock are sent as independent ints. This code does not check that
     * the returned data matches the count.
     */
    int readMultiBlock(int deviceHandle, byte[] uid, int nBlockNumber, int nNumberOfBlock, boolean isMulti,
                       PosByteArray blocksData) throws RemoteException;

    /**
     * nNumberOfBlock and blockData are sent separately. Nothing here ties the array length to the
     * block count, so any such check belongs to the implementation.
     */
    int writeMultiBlock(int deviceHandle, byte[] uid, int nBlockNumber, int nNumberOfBlock, byte[] blockData)
            throws RemoteException;

    int select(int deviceHandle, byte[] uid)
            throws RemoteException;

    int reset(int deviceHandle, byte[] uid)
            throws RemoteException;

    int writeAFI(int deviceHandle, byte[] uid, int afi)
            throws RemoteException;

    int lockAFI(int deviceHandle, byte[] uid)
            throws RemoteException;

    int writeDSFID(int deviceHandle, byte[] uid, int dsfid)
            throws RemoteException;

    int lockDSFID(int deviceHandle, byte[] uid)
            throws RemoteException;

    int getSystemInfo(int deviceHandle, byte[] uid, PosByteArray systemInfo)
            throws RemoteException;

    /**
     * Takes a start block and a count, and fills blockSecurityStatus from the reply in the same
     * way as the other output calls.
     */
    int getMultiBlockSecurityStatus(int deviceHandle, byte[] uid, int firstblockNumber, int nNumberOfBlocks, PosByteArray blockSecurityStatus)
            throws RemoteException;

    /**
     * Unlike the other card calls, this one sends no uid, only the handle and the raw command
     * bytes. The response comes back in rawCmdRsp.
     */
    int transmitRawCmd(int deviceHandle, byte[] rawCmd, PosByteArray rawCmdRsp)
            throws RemoteException;

    int close(IBinder iBinder) throws RemoteException;

    /**
     * Serving side of the contract. A concrete subclass supplies all 18 interface methods, and
     * onTransact turns each incoming Parcel into a call on one of them.
     */
    abstract class Stub extends Binder implements IPosViccCardReaderImpl {
        /**
         * Acts as the token that every Proxy call writes first, the string that enforceInterface
         * checks, and the key for queryLocalInterface. Both processes must use the identical
         * value.
         */
        private static final String DESCRIPTOR = "IPosViccCardReaderImpl";
        /**
         * Transaction codes run from 1 to 18, one per method. onTransact matches codes 1 to 10 by
         * literal numbers and the rest by these names, so those literal labels must stay equal to
         * the values here.
         */
        private static final int TRANSACTION_open = 1;
        private static final int TRANSACTION_inventory = 2;
        private static final int TRANSACTION_quiet = 3;
        private static final int TRANSACTION_readBlock = 4;
        private static final int TRANSACTION_writeBlock = 5;
        private static final int TRANSACTION_lockBlock = 6;
        private static final int TRANSACTION_readMultiBlock = 7;
        private static final int TRANSACTION_writeMultiBlock = 8;
        private static final int TRANSACTION_select = 9;
        private static final int TRANSACTION_reset = 10;
        private static final int TRANSACTION_writeAFI = 11;
        private static final int TRANSACTION_lockAFI = 12;
        private static final int TRANSACTION_writeDSFID = 13;
        private static final int TRANSACTION_lockDSFID = 14;
        private static final int TRANSACTION_getSystemInfo = 15;
        private static final int TRANSACTION_getMultiBlockSecurityStatus = 16;
        private static final int TRANSACTION_transmitRawCmd = 17;
        private static final int TRANSACTION_close = 18;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface, called in the same
            // process, find it and return it directly instead of wrapping it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder. If the binder belongs to this process and implements the
         * interface, it returns that object, so calls become direct Java calls with no parceling.
         * Otherwise it wraps the binder in a Proxy that marshals every call.
         */
        public static IPosViccCardReaderImpl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof IPosViccCardReaderImpl) {
                    return (IPosViccCardReaderImpl) iInterface;
                } else {
                    return new Proxy(iBinder);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Holds the implementation's status. Every interface case writes it to the reply right
            // after the exception header.
            int readInt;
            switch (code) {
                case 1: {
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read, so a caller built against a different interface cannot reach the
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    // open receives the caller's binder object itself, read back in the form the
                    // Proxy wrote it with writeStrongBinder.
                    IBinder readStrongBinder = data.readStrongBinder();
                    readInt = open(readStrongBinder);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int afi = data.readInt();
                    int nSlotsIndicator = data.readInt();
                    // A fresh PosByteArray is created here because the Proxy never sends the
                    // caller's array. Whatever inventory stores in it is what the client receives.
                    PosByteArray uidList = new PosByteArray();
                    readInt = inventory(afi, nSlotsIndicator, uidList);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    // Written on every call as a presence marker. The Proxy reads this int and
                    // copies the array contents only when it is nonzero.
                    reply.writeInt(1);
                    uidList.writeToParcel(reply, 1);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    // createByteArray mirrors the Proxy's writeByteArray. The implementation must
                    // accept whatever array arrives, including null if the caller passed null.
                    byte[] uid = data.createByteArray();
                    readInt = quiet(deviceHandle, uid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    int blkNum = data.readInt();
                    // The Proxy encodes the boolean as 1 or 0. For example, readBlock(h, uid, 3,
                    // true, out) arrives as blkNum 3 and the int 1, which becomes bMulti true.
                    boolean bMulti = data.readInt() != 0;
                    PosByteArray blkData = new PosByteArray();
                    readInt = readBlock(deviceHandle, uid, blkNum, bMulti, blkData);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    reply.writeInt(1);
                    blkData.writeToParcel(reply, 1);
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    int blkNum = data.readInt();
                    // The block data sits after the block number in the parcel. Reading it before
                    // blkNum would misalign every later field.
                    byte[] blkData = data.createByteArray();
                    readInt = writeBlock(deviceHandle, uid, blkNum, blkData);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    int blkNum = data.readInt();
                    readInt = lockBlock(deviceHandle, uid, blkNum);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    // Start block and count are read as two consecutive ints, followed by the
                    // multi flag, matching the Proxy's order handle, uid, start, count, flag.
                    int startBlkNum = data.readInt();
                    int numberofBlk = data.readInt();
                    boolean bMulti = data.readInt() != 0;
                    PosByteArray blkData = new PosByteArray();
                    readInt = readMultiBlock(deviceHandle, uid, startBlkNum, numberofBlk, bMulti, blkData);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    reply.writeInt(1);
                    blkData.writeToParcel(reply, 1);
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    int startBlkNum = data.readInt();
                    int numberofBlk = data.readInt();
                    // The data array comes after both ints here. For writeMultiBlock(h, uid, 4, 2,
                    // bytes), the parcel holds token, h, uid, 4, 2, bytes.
                    byte[] blkData = data.createByteArray();
                    readInt = writeMultiBlock(deviceHandle, uid, startBlkNum, numberofBlk, blkData);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    readInt = select(deviceHandle, uid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    readInt = reset(deviceHandle, uid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case TRANSACTION_writeAFI: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    // AFI travels as a full int. Any narrowing to a byte is left to the
                    // implementation.
                    int aFi = data.readInt();
                    readInt = writeAFI(deviceHandle, uid, aFi);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case TRANSACTION_lockAFI: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    readInt = lockAFI(deviceHandle, uid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case TRANSACTION_writeDSFID: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    // DSFID is read as an int in the same position that writeAFI uses for its
                    // value.
                    int dSfid = data.readInt();
                    readInt = writeDSFID(deviceHandle, uid, dSfid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case TRANSACTION_lockDSFID: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    readInt = lockDSFID(deviceHandle, uid);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                case TRANSACTION_getSystemInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    // Same output pattern as inventory: a fresh array is filled by the
                    // implementation and written back after the status and marker.
                    PosByteArray systemInfo = new PosByteArray();
                    readInt = getSystemInfo(deviceHandle, uid, systemInfo);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    reply.writeInt(1);
                    systemInfo.writeToParcel(reply, 1);
                    return true;
                }
                case TRANSACTION_getMultiBlockSecurityStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    byte[] uid = data.createByteArray();
                    // The first block number is read before the count, which is the order the
                    // Proxy writes them.
                    int firstblkNum = data.readInt();
                    int nNumberOfBlock = data.readInt();
                    PosByteArray blockSecurityStatus = new PosByteArray();
                    readInt = getMultiBlockSecurityStatus(deviceHandle, uid, firstblkNum, nNumberOfBlock, blockSecurityStatus);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    reply.writeInt(1);
                    blockSecurityStatus.writeToParcel(reply, 1);
                    return true;
                }
                case TRANSACTION_transmitRawCmd: {
                    data.enforceInterface(DESCRIPTOR);
                    int deviceHandle = data.readInt();
                    // The second field is the raw command, not a uid, so this case departs from
                    // the handle-then-uid layout that the other card calls share.
                    byte[] rawCmd = data.createByteArray();
                    PosByteArray rawCmdRsp = new PosByteArray();
                    readInt = transmitRawCmd(deviceHandle, rawCmd, rawCmdRsp);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    reply.writeInt(1);
                    rawCmdRsp.writeToParcel(reply, 1);
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    // close reads a strong binder exactly as open does.
                    IBinder readStrongBinder = data.readStrongBinder();
                    readInt = close(readStrongBinder);
                    reply.writeNoException();
                    reply.writeInt(readInt);
                    return true;
                }
                // Answers a query for the interface name by writing only DESCRIPTOR, with no token
                // check and no exception header.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes outside this switch go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the binder lives in another process. Each method
         * obtains two Parcels, writes the token and its arguments, makes a blocking transact,
         * reads the exception header and the status, and recycles both Parcels in finally.
         */
        private static class Proxy implements IPosViccCardReaderImpl {
            /**
             * Remote binder that every call is sent through. asBinder also returns it.
             */
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public String getInterfaceDescriptor() {
                // Returns the same token that every call writes first.
                return DESCRIPTOR;
            }


            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the Proxy, so passing the result back to
                // asInterface in this process wraps it in a new Proxy.
                return this.mRemote;
            }

            @Override
            public int open(IBinder iBinder) throws RemoteException {
                int readInt;
                // Parcels come from a shared pool. The finally block returns both to the pool even
                // when transact or readException throws, and nothing uses them after that.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(iBinder);
                    // Flags 0 makes this a two-way call that waits for the Stub's reply before
                    // continuing.
                    this.mRemote.transact(TRANSACTION_open, data, reply, 0);
                    // Must run before the status is read. It consumes the exception header that
                    // the Stub writes first and rethrows any exception the remote side reported.
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int inventory(int afi, int nSlotsIndicator, PosByteArray uidList) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(afi);
                    data.writeInt(nSlotsIndicator);
                    this.mRemote.transact(TRANSACTION_inventory, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // Reads the presence marker the Stub always writes as 1. When uidList is null,
                    // the array bytes stay unread and are discarded when the reply is recycled.
                    if (reply.readInt() != 0 && uidList != null) {
                        uidList.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }


            @Override
            public int quiet(int deviceHandle, byte[] uid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    // uid goes in as a length-prefixed byte array, which Stub case 3 reads back
                    // with createByteArray.
                    data.writeByteArray(uid);
                    this.mRemote.transact(TRANSACTION_quiet, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int readBlock(int deviceHandle, byte[] uid, int blkNum, boolean bMulti, PosByteArray blkData) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    data.writeInt(blkNum);
                    // The boolean is written as the int 1 or 0 because the Stub decodes it with
                    // readInt() != 0.
                    data.writeInt(bMulti ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_readBlock, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // Fills the caller's blkData in place. The returned status is the only result
                    // when blkData is null.
                    if (reply.readInt() != 0 && blkData != null) {
                        blkData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int writeBlock(int deviceHandle, byte[] uid, int blkNum, byte[] blkData) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    data.writeInt(blkNum);
                    // The block bytes follow blkNum, matching the read order in Stub case 5.
                    data.writeByteArray(blkData);
                    this.mRemote.transact(TRANSACTION_writeBlock, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int lockBlock(int deviceHandle, byte[] uid, int blkNum) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // No output array, so the reply carries only the exception header and the
                    // status.
                    data.writeInt(blkNum);
                    this.mRemote.transact(TRANSACTION_lockBlock, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int readMultiBlock(int deviceHandle, byte[] uid, int startBlkNum, int nNumberOfBlk, boolean bMulti, PosByteArray blocksData) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    data.writeInt(startBlkNum);
                    data.writeInt(nNumberOfBlk);
                    // Writes the multi flag last, after the start block and the count, to match
                    // Stub case 7.
                    data.writeInt(bMulti ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_readMultiBlock, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // Same marker check as readBlock. The multi-block contents land in blocksData
                    // only when it is non-null.
                    if (reply.readInt() != 0 && blocksData != null) {
                        blocksData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int writeMultiBlock(int deviceHandle, byte[] uid, int startBlkNum, int nNumberOfBlk, byte[] blkData) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    data.writeInt(startBlkNum);
                    data.writeInt(nNumberOfBlk);
                    // The data array goes after both ints. A different order here would
                    // desynchronize Stub case 8.
                    data.writeByteArray(blkData);
                    this.mRemote.transact(TRANSACTION_writeMultiBlock, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int select(int deviceHandle, byte[] uid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // Sends only the handle and uid. Stub case 9 reads exactly these two fields.
                    this.mRemote.transact(TRANSACTION_select, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int reset(int deviceHandle, byte[] uid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // Same two-field layout as select, under its own code 10.
                    this.mRemote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int writeAFI(int deviceHandle, byte[] uid, int afi) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // The AFI value is sent as a full int after the uid.
                    data.writeInt(afi);
                    this.mRemote.transact(TRANSACTION_writeAFI, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int lockAFI(int deviceHandle, byte[] uid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // Lock calls send the handle and uid only and return just the status.
                    this.mRemote.transact(TRANSACTION_lockAFI, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int writeDSFID(int deviceHandle, byte[] uid, int dSfid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // Writes dSfid in the same slot that writeAFI uses for afi, but under code 13.
                    data.writeInt(dSfid);
                    this.mRemote.transact(TRANSACTION_writeDSFID, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int lockDSFID(int deviceHandle, byte[] uid) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // Same shape as lockAFI, under code 14.
                    this.mRemote.transact(TRANSACTION_lockDSFID, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int getSystemInfo(int deviceHandle, byte[] uid, PosByteArray systemInfo) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    this.mRemote.transact(TRANSACTION_getSystemInfo, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // Copies the system information into the caller's object only when the marker
                    // is nonzero and systemInfo is non-null.
                    if (reply.readInt() != 0 && systemInfo != null) {
                        systemInfo.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int getMultiBlockSecurityStatus(int deviceHandle, byte[] uid, int nFirstBlkNum, int nNumberOfBlk, PosByteArray blockSecurityStatus) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    data.writeByteArray(uid);
                    // First block number, then count, matching the read order in Stub case 16.
                    data.writeInt(nFirstBlkNum);
                    data.writeInt(nNumberOfBlk);
                    this.mRemote.transact(TRANSACTION_getMultiBlockSecurityStatus, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // The status bytes are applied to blockSecurityStatus only under the same
                    // marker and non-null conditions as the other output calls.
                    if (reply.readInt() != 0 && blockSecurityStatus != null) {
                        blockSecurityStatus.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int transmitRawCmd(int deviceHandle, byte[] rawCmd, PosByteArray rawCmdRsp) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(deviceHandle);
                    // The raw command replaces the uid slot. The Stub reads it as the second
                    // field.
                    data.writeByteArray(rawCmd);
                    this.mRemote.transact(TRANSACTION_transmitRawCmd, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                    // The raw response reaches the caller only through rawCmdRsp. With a null
                    // argument, only the status remains.
                    if (reply.readInt() != 0 && rawCmdRsp != null) {
                        rawCmdRsp.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }

            @Override
            public int close(IBinder iBinder) throws RemoteException {
                int readInt;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Passes the binder object itself, which mirrors open, so the Stub's close
                    // sees the same kind of argument.
                    data.writeStrongBinder(iBinder);
                    this.mRemote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    readInt = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return readInt;
            }
        }
    }
}
