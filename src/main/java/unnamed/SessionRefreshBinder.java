/*
 * Binder-side implementation of the session refresh interface. It accepts a stale runtime bundle
 * as JSON, rejects bundles above a size limit, and asks the owning service to refresh the bundle
 * while holding that service's lock. onTransact admits only callers whose UID matches this process
 * before dispatching to the generated stub.
 */
package unnamed;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.obvoro.client.ObvoroSessionRefreshService;
import com.obvoro.client.tunnel.IObvoroSessionRefreshService;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public final class SessionRefreshBinder extends IObvoroSessionRefreshService.Stub {

    public final ObvoroSessionRefreshService service;

    public SessionRefreshBinder(ObvoroSessionRefreshService obvoroSessionRefreshService) {
        super();
        this.service = obvoroSessionRefreshService;
    }

    @Override
    public final String requestFreshBundle(String staleBundleJson) {
        // Null check: a null argument fails here with NullPointerException.
        staleBundleJson.getClass();
        Charset charset = StandardCharsets.UTF_8;
        charset.getClass();
        byte[] bundleBytes = staleBundleJson.getBytes(charset);
        bundleBytes.getClass();
        int length = bundleBytes.length;
        // 0x80000 is 524288 bytes, measured on the UTF-8 encoding. A string of 300000 two-byte
        // characters encodes to 600000 bytes and is rejected, even though its character count is
        // under the limit.
        if(length > 0x80000) {
            Log.w("ExampleSessionRefresh", SafeLog.scrub("requestFreshBundle rejected oversized stale runtime bundle: " + length + " bytes"));
            return null;
        }

        ObvoroSessionRefreshService refreshService = this.service;
        // Holding the service's lock serializes this refresh with any other code that synchronizes
        // on the same lock.
        synchronized(refreshService.lock) {
            Object result;
            try {
                // Any throwable is caught and turned into a failure result, so it is logged below
                // and the method returns null instead of throwing.
                result = ObvoroSessionRefreshService.refreshRuntimeBundle(refreshService, staleBundleJson);
            } catch (Throwable e) {
                result = new kotlin.Result.Failure(e);
            }
            Throwable failure = ResultKt.exceptionOrNull(result);
            if(failure != null) {
                SafeLog.e("requestFreshBundle failed", failure);
            }
            // Returns the refreshed bundle string on success and null on failure.
            return result instanceof kotlin.Result.Failure ? null : ((String)result);
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        data.getClass();
        // The caller's UID is compared with this process's UID. Any other caller gets
        // SecurityException before any method is dispatched.
        int callingUid = Binder.getCallingUid();
        int ownUid = android.os.Process.myUid();
        if(callingUid != ownUid) {
            throw new SecurityException(MessageDescriptors.concat(callingUid, "Unauthorized caller UID "));
        }
        return super.onTransact(code, data, reply, flags);
    }
}
