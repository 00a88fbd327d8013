/*
 * Keeps a binder and its interface descriptor, and hands out parcels already stamped with that
 * descriptor.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

/** A proxy to a remote binder interface. */
public class RemoteProxy {
    public final IBinder remote;
    private final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        // The token goes first so the remote side can check the descriptor before reading
        // arguments; the caller should recycle the parcel after the transaction.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }
}
