/*
 * Defines a Binder callback channel through which card events reach a listener, possibly in
 * another process: a detected card category, an error code pair, or an info code pair. A sender
 * gets the listener from Stub.asInterface, which yields either the local Stub implementation or a
 * Proxy. Proxy methods write the interface token and int arguments into a Parcel and transact with
 * a fixed code. On the receiving side, Stub.onTransact checks the token, reads the ints back in
 * the same order and calls the matching abstract method, so codes and argument order in both
 * places must stay in step.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosCardListener extends IInterface
{

    public abstract void onCardDetected(int category) throws RemoteException;

    public abstract void onError(int errorCode, int errorDetail) throws RemoteException;

    public abstract void onInfo(int infoType, int infoCode) throws RemoteException;

    public static abstract class Stub extends Binder
        implements IPosCardListener
    {

        /**
         * Returns null for a null binder. When the binder lives in this process and was attached
         * under the same descriptor, the Stub itself is returned, so calls run directly without
         * parcelling. Otherwise a Proxy wraps the binder.
         */
        public static IPosCardListener asInterface(IBinder ibinder)
        {
            IInterface iinterface;
            if(ibinder == null)
                iinterface = null;
            else
            if((iinterface = ibinder.queryLocalInterface("IPosCardListener")) != null && (iinterface instanceof IPosCardListener))
                iinterface = (IPosCardListener)iinterface;
            else
                iinterface = new Proxy(ibinder);
            return (IPosCardListener)iinterface;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            // Each case first enforces the descriptor token the Proxy wrote, then reads the
            // arguments. Java evaluates the readInt calls left to right, so the first int read
            // becomes the first parameter, matching the Proxy's write order.
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // This is Binder's interface-descriptor query (IBinder.INTERFACE_TRANSACTION),
            // answered with the descriptor and no token check.
            case 1598968902: 
                parcel1.writeString("IPosCardListener");
                return true;

            case 1: // '\001'
                parcel.enforceInterface("IPosCardListener");
                onInfo(parcel.readInt(), parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 2: // '\002'
                parcel.enforceInterface("IPosCardListener");
                onError(parcel.readInt(), parcel.readInt());
                parcel1.writeNoException();
                return true;

            case 3: // '\003'
                parcel.enforceInterface("IPosCardListener");
                onCardDetected(parcel.readInt());
                parcel1.writeNoException();
                return true;
            }
        }

        private static final String DESCRIPTOR = "IPosCardListener";
        /**
         * These codes must equal the literals passed to transact in Proxy and the case labels in
         * onTransact; changing one without the others routes a call to the wrong method.
         */
        static final int TRANSACTION_onCardDetected = 3;
        static final int TRANSACTION_onError = 2;
        static final int TRANSACTION_onInfo = 1;

        public Stub()
        {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it for same-process callers.
            attachInterface(this, "IPosCardListener");
        }

        private static class Proxy
            implements IPosCardListener
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "IPosCardListener";
            }

            public void onCardDetected(int category)
                throws RemoteException
            {
                Parcel parcel;
                Parcel parcel1;
                parcel = Parcel.obtain();
                parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("IPosCardListener");
                    parcel.writeInt(category);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting for the
                    // remote onCardDetected to run.
                    mRemote.transact(3, parcel, parcel1, 1);
                    parcel1.readException();
                }
                finally
                {
                    // Both parcels go back to the pool even when transact throws.
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onError(int errorCode, int errorDetail)
                throws RemoteException
            {
                Parcel parcel;
                Parcel parcel1;
                parcel = Parcel.obtain();
                parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("IPosCardListener");
                    parcel.writeInt(errorCode);
                    parcel.writeInt(errorDetail);
                    // Same one-way call under code 2; errorCode is written before errorDetail, the
                    // order onTransact reads them.
                    mRemote.transact(2, parcel, parcel1, 1);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public void onInfo(int infoType, int infoCode)
                throws RemoteException
            {
                Parcel parcel;
                Parcel parcel1;
                parcel = Parcel.obtain();
                parcel1 = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("IPosCardListener");
                    parcel.writeInt(infoType);
                    parcel.writeInt(infoCode);
                    // Code 1 dispatches to onInfo in onTransact; infoType goes first, infoCode
                    // second.
                    mRemote.transact(1, parcel, parcel1, 1);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }
        }

    }

}
