/*
 * Binder contract for the remote authentication service, split into a server-side Stub and a
 * client-side Proxy. The Proxy writes the interface token and the arguments into a Parcel and
 * sends them under transaction code 1, 2 or 3. The Stub's onTransact checks the token, reads the
 * arguments in the same order and calls setSocialCallback, startSession or cancelSession on the
 * implementation. Both sides must agree on the descriptor string, the codes and the argument
 * order, so any change has to be made on both.
 */
package com.yandex.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.yandex.auth.social.RemoteSocialAuthentication;

/**
 * Binder interface of the remote authentication service.
 */
public interface IRemoteAuthenticationService extends IInterface {
    /**
     * Set callback listener for a session.
     * @param sessionId id of the session
     * @param callback callback listener
     * @throws RemoteException
     */
    void setSocialCallback(String sessionId, RemoteSocialAuthentication callback) throws RemoteException;

    /**
     * Start new session.
     * @param sessionId identifier of session
     * @param callerPkg package name of the calling app
     * @throws RemoteException
     */
    void startSession(String sessionId, String callerPkg) throws RemoteException;

    /**
     * Cancel session.
     * @param sessionId session id
     * @param callerPkg package name of app that started the session
     * @throws RemoteException
     */
    void cancelSession(String sessionId, String callerPkg) throws RemoteException;

    /**
     * Service implementations extend this; the constructor registers the object under the
     * descriptor so lookups in the same process find it directly.
     */
    abstract class Stub extends Binder implements IRemoteAuthenticationService {

        public Stub() {
            attachInterface(this, "com.yandex.auth.IRemoteAuthenticationService");
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that marshals calls across processes.
         */
        public static IRemoteAuthenticationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("com.yandex.auth.IRemoteAuthenticationService");
            return local instanceof IRemoteAuthenticationService
                    ? (IRemoteAuthenticationService) local
                    : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Standard descriptor query defined by Binder, answered with the descriptor
                // string.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.yandex.auth.IRemoteAuthenticationService");
                    return true;
                case 1: {
                    // enforceInterface throws SecurityException when the caller's token names a
                    // different interface.
                    data.enforceInterface("com.yandex.auth.IRemoteAuthenticationService");
                    String sessionId = data.readString();
                    // A null binder reaches setSocialCallback as a null callback; otherwise an
                    // in-process callback is used directly and a remote one is wrapped in its own
                    // Proxy.
                    IBinder binder = data.readStrongBinder();
                    RemoteSocialAuthentication callback;
                    if (binder == null) {
                        callback = null;
                    } else {
                        IInterface local = binder.queryLocalInterface("com.yandex.auth.social.IRemoteSocialAuthentication");
                        callback = local instanceof RemoteSocialAuthentication
                                ? (RemoteSocialAuthentication) local
                                : new RemoteSocialAuthentication.Stub.Proxy(binder);
                    }
                    setSocialCallback(sessionId, callback);
                    // Marks the reply as successful so that readException on the Proxy side
                    // returns normally.
                    reply.writeNoException();
                    return true;
                }
                case 2:
                    data.enforceInterface("com.yandex.auth.IRemoteAuthenticationService");
                    // Arguments are read in the order the Proxy writes them: session id first,
                    // then caller package.
                    startSession(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.yandex.auth.IRemoteAuthenticationService");
                    cancelSession(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: every call is a synchronous transaction (flags 0), so it blocks until the
         * service returns, and both parcels are recycled in finally even when transact or
         * readException throws.
         */
        static final class Proxy implements IRemoteAuthenticationService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return remote;
            }

            public final void setSocialCallback(String sessionId, RemoteSocialAuthentication callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.yandex.auth.IRemoteAuthenticationService");
                    _data.writeString(sessionId);
                    // Sends the callback's binder so the service can call back into it; null is
                    // sent when there is no callback.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception the service reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void startSession(String sessionId, String callerPkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.yandex.auth.IRemoteAuthenticationService");
                    _data.writeString(sessionId);
                    _data.writeString(callerPkg);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public final void cancelSession(String sessionId, String callerPkg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.yandex.auth.IRemoteAuthenticationService");
                    _data.writeString(sessionId);
                    _data.writeString(callerPkg);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
