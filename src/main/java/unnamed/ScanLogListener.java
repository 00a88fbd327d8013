/*
 * Holds the scanner client and two millisecond start times, all fixed at construction.
 */
package unnamed;

/** Logs a scan's outcome with its start times. */
public final class ScanLogListener {
    public final BarcodeScannerClient client;
    public final long elapsedRealtimeMs;
    public final long startedAtMs;

    public ScanLogListener(BarcodeScannerClient client, long elapsedRealtimeMs, long startedAtMs) {
        this.client = client;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.startedAtMs = startedAtMs;
    }
}
