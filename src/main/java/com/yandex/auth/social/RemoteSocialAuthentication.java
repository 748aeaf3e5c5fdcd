/*
 * Defines a two-call Binder interface in the AIDL pattern. Stub decodes incoming transactions and
 * calls the local canAuthenticate or authenticate. Proxy writes the interface token and one string
 * into a Parcel, transacts, and reads back the exception status and, for canAuthenticate, an int.
 * Both sides must use the same descriptor and codes.
 */
package com.yandex.auth.social;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for forwarding social authentication requests to another process.
 */
public abstract interface RemoteSocialAuthentication extends IInterface {

    public abstract boolean canAuthenticate(String socialCode) throws RemoteException;

    public abstract void authenticate(String socialCode) throws RemoteException;

    // Binder bridge
    abstract class Stub extends Binder implements RemoteSocialAuthentication {

        /**
         * The caller writes this token and the receiver checks it. If the two differ,
         * enforceInterface rejects the call with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.yandex.auth.social.IRemoteSocialAuthentication";
        static final int TRANSACTION_canAuthenticate = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes are positional: canAuthenticate is FIRST_CALL_TRANSACTION and authenticate is the
         * next one. Stub and Proxy must agree on both.
         */
        static final int TRANSACTION_authenticate = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface((IInterface)this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return (IBinder)this;
        }

        /**
         * Returns true for every code handled below. Unknown codes go to Binder.onTransact, whose
         * result is returned as is.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	boolean value;
        	
            switch (code) {
            // INTERFACE_TRANSACTION is the framework's descriptor query and is answered with
            // DESCRIPTOR without an interface check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(Stub.DESCRIPTOR);
                value = true;
            	break;
            }
            case TRANSACTION_canAuthenticate: {
                data.enforceInterface(Stub.DESCRIPTOR);
                boolean result = this.canAuthenticate(data.readString());
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0, which Proxy turns back into true for any
                // non-zero value.
                reply.writeInt(result ? 1 : 0);
                value = true;
            	break;
            }
            case TRANSACTION_authenticate: {
                data.enforceInterface(Stub.DESCRIPTOR);
                this.authenticate(data.readString());
                reply.writeNoException();
                value = true;
            	break;
            }
            default: {
                // Covers codes this interface does not define, including ones a mismatched caller
                // might send.
                value = super.onTransact(code, data, reply, flags);
            }
            }
            
            return value;
        }

        public static final class Proxy implements RemoteSocialAuthentication {
            private IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public final boolean canAuthenticate(String socialCode) throws RemoteException {
                // On a normal return this initial value is always replaced by the reply, and an
                // exception leaves the method before the return.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(socialCode);
                    this.remote.transact(Stub.TRANSACTION_canAuthenticate, data, reply, 0);
                    // Rethrows an exception the Stub side wrote. After a successful call the Stub
                    // writes writeNoException before the int, so the reads follow the order of the
                    // writes.
                    reply.readException();
                    result = reply.readInt() != 0 ? true : false;
                } finally {
                    // Both parcels come from Parcel.obtain and are recycled in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public final void authenticate(String code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(code);
                    // Flags 0 makes this a blocking two-way call, so authenticate waits for the
                    // Stub's reply even though the reply carries no value.
                    this.remote.transact(Stub.TRANSACTION_authenticate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
