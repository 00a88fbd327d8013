/*
 * Stores a remote IBinder with its interface descriptor and a transaction-code offset, and returns
 * that remote from asBinder as IInterface requires.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

/** A client-side proxy of a remote binder interface. */
public class BaseBinderProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int transactionOffset;

    public BaseBinderProxy(IBinder remote, String descriptor, int transactionOffset) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.transactionOffset = transactionOffset;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
