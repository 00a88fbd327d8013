/*
 * Binder callback contract that pushes tunnel log lines and snapshot Bundles to another process.
 * Both calls are one-way: Proxy sends them with FLAG_ONEWAY and no reply parcel, so the sender
 * does not wait and Stub writes nothing back. Stub dispatches on the transaction code, and the
 * nested _Parcel helper prefixes each Bundle with an int marker so a null snapshot survives the
 * trip. Default ignores every event.
 */
package com.obvoro.client.tunnel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IObvoroTunnelEvents extends IInterface {
    public static final String DESCRIPTOR = "com.obvoro.client.tunnel.IObvoroTunnelEvents";

    void onLogLine(String line) throws RemoteException;

    void onSnapshotChanged(Bundle snapshot) throws RemoteException;

    class Default implements IObvoroTunnelEvents {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onLogLine(String line) {
        }

        @Override
        public void onSnapshotChanged(Bundle snapshot) {
        }
    }

    abstract class Stub extends Binder implements IObvoroTunnelEvents {
        /**
         * These codes are the wire contract between Stub and Proxy; changing one side alone routes
         * events to the wrong handler.
         */
        static final int TRANSACTION_onLogLine = 2;
        static final int TRANSACTION_onSnapshotChanged = 1;

        public static IObvoroTunnelEvents asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IObvoroTunnelEvents) {
                return (IObvoroTunnelEvents) iface;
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
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onSnapshotChanged) {
                // Yields null when the sender wrote a null snapshot, so onSnapshotChanged must
                // accept null.
                Bundle snapshot = (Bundle) _Parcel.readBundle(data);
                onSnapshotChanged(snapshot);
                // No reply is written since the call arrives one-way and the caller supplied no
                // reply parcel.
                return true;
            }
            if (code == TRANSACTION_onLogLine) {
                String line = data.readString();
                onLogLine(line);
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IObvoroTunnelEvents {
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
            public void onSnapshotChanged(Bundle snapshot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeBundle(_data, snapshot);
                    // With FLAG_ONEWAY, transact returns once the call is queued, without waiting
                    // for the remote method to run.
                    mRemote.transact(Stub.TRANSACTION_onSnapshotChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel returns to the pool even if transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onLogLine(String line) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(line);
                    mRemote.transact(Stub.TRANSACTION_onLogLine, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    class _Parcel {
        public static Object readBundle(Parcel parcel) {
            return readTypedObject(parcel, Bundle.CREATOR);
        }

        public static void writeBundle(Parcel parcel, Bundle value) {
            writeTypedObject(parcel, value, 0);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // Example: a marker of 1 is followed by the object's fields and yields a new Bundle; a
            // marker of 0 yields null and nothing more is read.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            // Writes 1 then the object, or 0 alone for null, mirroring what readTypedObject
            // expects; the two must stay in step.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
