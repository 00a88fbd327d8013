/*
 * Pairs one client's Context and ScannerOptionsInfo with static state shared by every instance: a
 * lock object, an AtomicReference to the pending scan and a module-requested flag. logResult
 * writes the result code to the debug log under tag CodeScanner.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/** The code-scanner client: its context and options, and the one pending scan. */
public final class BarcodeScannerClient {
    public static final Object LOCK = new Object();
    public static final AtomicReference<Object> PENDING = new AtomicReference<>();
    public static boolean moduleRequested;
    public final Context context;
    public final ScannerOptionsInfo options;

    public BarcodeScannerClient(Context context, ScannerOptionsInfo options) {
        this.context = context;
        this.options = options;
    }

    public void logResult(int code, long elapsedRealtimeMs, long startedAtMs) {
        android.util.Log.d("CodeScanner", "scan result " + code);
    }
}
