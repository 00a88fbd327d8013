/*
 * A RemoteProxy fixed to the scanner service's interface descriptor, so every parcel it obtains
 * starts with that token.
 */
package unnamed;

import android.os.IBinder;

/** The remote scanner service. */
public final class ScannerService extends RemoteProxy {
    public ScannerService(IBinder remote) {
        super(remote, "com.google.mlkit.vision.codescanner.internal.IScannerService");
    }
}
