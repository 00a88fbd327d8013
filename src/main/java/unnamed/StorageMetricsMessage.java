/*
 * An immutable holder of one untyped metrics object.
 */
package unnamed;

/** The storage metrics the storage-metrics encoder writes. */
public final class StorageMetricsMessage {
    public final Object metrics;

    public StorageMetricsMessage(Object metrics) {
        this.metrics = metrics;
    }
}
