/*
 * Defines a Binder IPC contract for a service that answers device capability queries. It has a
 * Stub base class for the serving process and a private Proxy for callers. A caller gets an
 * instance from Stub.asInterface. A Proxy call writes the interface token and any argument into a
 * Parcel, sends it with a transaction code, then reads back an exception header and an int. On the
 * serving side, onTransact matches the code, checks the token, calls the concrete implementation
 * and writes the reply in the same order. Stub and Proxy must agree on each method's code and
 * field order, or replies are misread.
 */
package com.pos.sdk.servicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method may throw RemoteException when the call cannot reach the serving process or the
 * transaction fails.
 */
public interface IPosServiceManagerService extends IInterface {
    /**
     * 鏄惁鏀寔纭欢閿洏
     */
    public boolean isSupportHwKeypad() throws RemoteException;
    public boolean isSupportMultiUsersCallback() throws RemoteException;

    /**
     * 璁剧疆鎵撳嵃鍙傛暟鏄惁鏀寔閫氳繃鐢电摑鐢甸噺绛夌骇
     */
    public boolean isSupportSetPrtParamByBatteryLevel() throws RemoteException;

    /**
     * 璁剧疆鎵撳嵃鍙傛暟鏄惁鏀寔閫氳繃鐢电摑鐢靛帇
     */
    public boolean isSupportSetPrtParamByBatteryVoltage() throws RemoteException;
    public boolean isSupportCardHotSwapNewKeyEvent() throws RemoteException;
    public boolean isSupportFeature(String feature) throws RemoteException;
    public int getNumberOfSp() throws RemoteException;
    public boolean isSupportBluetoothDockPrinter() throws RemoteException;


    /**
     * Serving side: a concrete subclass implements the eight query methods, and the Binder
     * framework calls onTransact on it for each incoming request.
     */
    abstract class Stub extends Binder implements IPosServiceManagerService {
        /**
         * Token written first in every request and checked by enforceInterface; client and server
         * must hold the identical string, and asInterface uses it to find a local implementation.
         */
        private static final String DESCRIPTOR = "IPosServiceManagerService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, so isSupportFeature is
         * FIRST_CALL_TRANSACTION + 5; inserting or reordering a method shifts later codes and
         * breaks calls with any peer still using the previous numbering.
         */
        private static final int TRANSACTION_isSupportHwKeypad                      = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final int TRANSACTION_isSupportMultiUsersCallback            = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final int TRANSACTION_isSupportSetPrtParamByBatteryLevel     = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final int TRANSACTION_isSupportSetPrtParamByBatteryVoltage   = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final int TRANSACTION_isSupportCardHotSwapNewKeyEvent        = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final int TRANSACTION_isSupportFeature                       = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final int TRANSACTION_getNumberOfSp                          = (IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final int TRANSACTION_isSupportBluetoothDockPrinter          = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Returns null for a null binder, so callers must handle that case.
         */
        public static IPosServiceManagerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // When the binder is a Stub living in this same process, queryLocalInterface returns
            // it and calls run directly with no parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPosServiceManagerService) {
                return (IPosServiceManagerService)iin;
            }
            // Otherwise every call is marshalled through a Proxy wrapping the remote binder.
            return new Proxy(binder);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // return it to same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {

                // Framework query for the interface name; it is answered with the descriptor and
                // needs no token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isSupportHwKeypad: {
                    // Throws SecurityException if the request does not start with the matching
                    // token, rejecting requests meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportHwKeypad();
                    // An empty exception header must precede the result because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // Booleans travel as an int: true becomes 1 and false becomes 0.
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupportMultiUsersCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportMultiUsersCallback();
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupportSetPrtParamByBatteryLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportSetPrtParamByBatteryLevel();
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupportSetPrtParamByBatteryVoltage: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportSetPrtParamByBatteryVoltage();
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupportCardHotSwapNewKeyEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportCardHotSwapNewKeyEvent();
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSupportFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the Proxy wrote them, right after the token.
                    String feature = data.readString();
                    boolean isSupport = isSupportFeature(feature);
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getNumberOfSp: {
                    data.enforceInterface(DESCRIPTOR);
                    data.readString();
                    int aNum = getNumberOfSp();
                    reply.writeNoException();
                    // The count is sent as a plain int with no boolean mapping.
                    reply.writeInt(aNum);
                    return true;
                }
                case TRANSACTION_isSupportBluetoothDockPrinter: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isSupport = isSupportBluetoothDockPrinter();
                    reply.writeNoException();
                    reply.writeInt(isSupport ? 1 : 0);
                    return true;
                }
            }
            // Codes not matched above go to Binder's default handling, which returns false for
            // codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it hands out itself rather than a wrapped remote.
            return this;
        }

        /**
         * Client-side implementation that holds the remote binder; each method is one synchronous
         * round trip.
         */
        private static class Proxy implements IPosServiceManagerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isSupportHwKeypad() throws RemoteException {
                // Parcels come from a shared pool and are handed back in the finally block, so
                // they are returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call that blocks until the server has written
                    // the reply.
                    mRemote.transact(TRANSACTION_isSupportHwKeypad, data, reply, 0);
                    // Rethrows here any exception the server recorded in the reply header; after
                    // writeNoException it returns without effect.
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isSupportMultiUsersCallback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isSupportMultiUsersCallback, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * 璁剧疆鎵撳嵃鍙傛暟鏄惁鏀寔閫氳繃鐢电摑鐢甸噺绛夌骇
             */
            @Override
            public boolean isSupportSetPrtParamByBatteryLevel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isSupportSetPrtParamByBatteryLevel, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * 璁剧疆鎵撳嵃鍙傛暟鏄惁鏀寔閫氳繃鐢电摑鐢靛帇
             */
            @Override
            public boolean isSupportSetPrtParamByBatteryVoltage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isSupportSetPrtParamByBatteryVoltage, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isSupportCardHotSwapNewKeyEvent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isSupportCardHotSwapNewKeyEvent, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isSupportFeature(String feature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The feature string goes right after the token, where the Stub reads it;
                    // Parcel carries a null string through as null.
                    data.writeString(feature);
                    mRemote.transact(TRANSACTION_isSupportFeature, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public int getNumberOfSp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNumberOfSp, data, reply, 0);
                    reply.readException();
                    // The int is returned unchanged, unlike the boolean queries that map it to
                    // true or false.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public boolean isSupportBluetoothDockPrinter() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same round trip as the other boolean queries; only the transaction code
                    // differs.
                    mRemote.transact(TRANSACTION_isSupportBluetoothDockPrinter, data, reply, 0);
                    reply.readException();
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
