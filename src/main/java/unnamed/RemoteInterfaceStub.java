/*
 * Base for a Binder service object that registers itself for local lookup through attachInterface
 * and leaves call handling to subclasses through handleTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteInterfaceStub extends Binder implements IInterface {
    public RemoteInterfaceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes up to 16777215 (IBinder.LAST_CALL_TRANSACTION) are app calls and must carry the
        // interface token, or enforceInterface throws SecurityException. Higher codes go to Binder
        // first and reach handleTransaction only if Binder did not handle them.
        if (code <= 16777215) {
            parcel.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, parcel, reply, flags)) {
            return true;
        }
        return handleTransaction(code, parcel, reply);
    }

    public abstract boolean handleTransaction(int code, Parcel data, Parcel reply) throws RemoteException;
}
