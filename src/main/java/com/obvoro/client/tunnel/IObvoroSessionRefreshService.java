/*
 * Binder IPC contract with one blocking call that sends a stale session bundle as a JSON string
 * and gets a fresh one back. Stub is the receiving side: it checks the interface token, reads the
 * string, calls requestFreshBundle and writes a no-exception marker followed by the result. Proxy
 * is the calling side and writes and reads the same fields in the same order, so both must change
 * together. Default answers null to everything.
 */
package com.obvoro.client.tunnel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IObvoroSessionRefreshService extends IInterface {
    public static final String DESCRIPTOR = "com.obvoro.client.tunnel.IObvoroSessionRefreshService";

    class Default implements IObvoroSessionRefreshService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String requestFreshBundle(String bundleJson) {
            return null;
        }
    }

    abstract class Stub extends Binder implements IObvoroSessionRefreshService {
        static final int TRANSACTION_requestFreshBundle = 1;

        /**
         * Callers in the same process get the Stub object itself with no parceling; any other
         * binder is wrapped in a Proxy.
         */
        public static IObvoroSessionRefreshService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IObvoroSessionRefreshService) {
                return (IObvoroSessionRefreshService) iface;
            }
            return new Proxy(obj);
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For codes in this range the parcel must begin with this interface's token;
            // enforceInterface throws SecurityException when it does not.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                String bundleJson = data.readString();
                String result = requestFreshBundle(bundleJson);
                // The no-exception marker comes first because Proxy calls readException before
                // readString.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IObvoroSessionRefreshService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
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
            public String requestFreshBundle(String staleBundleJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(staleBundleJson);
                    // Flags 0 makes this a blocking call that waits for the reply parcel to be
                    // filled.
                    mRemote.transact(Stub.TRANSACTION_requestFreshBundle, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    String requestFreshBundle(String staleBundleJson) throws RemoteException;
}
