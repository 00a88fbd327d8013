/*
 * Immutable settings for an event store: five limits fixed at construction, plus a shared DEFAULT.
 * equals, hashCode and toString all work over the same five fields, so two configs with equal
 * values compare, hash and print alike.
 */
package unnamed;

public final class EventStoreConfig {
    public static final EventStoreConfig DEFAULT;

    static {
        // Arguments map in order: storage size 10485760 (10 × 1024 × 1024), batch size 200,
        // timeout 10000, clean-up age 604800000 and blob limit 81920.
        DEFAULT = new EventStoreConfig(10485760L, 200, 10000, 604800000L, 81920);
    }

    public final long maxStorageSizeInBytes;
    public final int loadBatchSize;
    public final int criticalSectionEnterTimeoutMs;
    public final long eventCleanUpAge;
    public final int maxBlobByteSizePerRow;

    public EventStoreConfig(final long maxStorageSizeInBytes, final int loadBatchSize, final int criticalSectionEnterTimeoutMs, final long eventCleanUpAge, final int maxBlobByteSizePerRow) {
        this.maxStorageSizeInBytes = maxStorageSizeInBytes;
        this.loadBatchSize = loadBatchSize;
        this.criticalSectionEnterTimeoutMs = criticalSectionEnterTimeoutMs;
        this.eventCleanUpAge = eventCleanUpAge;
        this.maxBlobByteSizePerRow = maxBlobByteSizePerRow;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventStoreConfig) {
            final EventStoreConfig eventStoreConfig = (EventStoreConfig)o;
            // Every field must match. A null o fails instanceof and returns false.
            if (this.maxStorageSizeInBytes == eventStoreConfig.maxStorageSizeInBytes && this.loadBatchSize == eventStoreConfig.loadBatchSize && this.criticalSectionEnterTimeoutMs == eventStoreConfig.criticalSectionEnterTimeoutMs && this.eventCleanUpAge == eventStoreConfig.eventCleanUpAge && this.maxBlobByteSizePerRow == eventStoreConfig.maxBlobByteSizePerRow) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        final long n = this.maxStorageSizeInBytes;
        final int criticalSectionEnterTimeoutMs = this.criticalSectionEnterTimeoutMs;
        final long eventCleanUpAge = this.eventCleanUpAge;
        // Each long is folded to an int by XORing its high 32 bits into its low bits. Fields are
        // then mixed in declaration order: each is XORed in and the running value multiplied by
        // 1000003 before the next, so swapping two field values usually changes the hash.
        return this.maxBlobByteSizePerRow ^ (((((int)(n ^ n >>> 32) ^ 0xF4243) * 1000003 ^ this.loadBatchSize) * 1000003 ^ criticalSectionEnterTimeoutMs) * 1000003 ^ (int)(eventCleanUpAge ^ eventCleanUpAge >>> 32)) * 1000003;
    }

    @Override
    public final String toString() {
        // For DEFAULT this yields EventStoreConfig{maxStorageSizeInBytes=10485760,
        // loadBatchSize=200, ...} with all five fields in declaration order.
        final StringBuilder sb = new StringBuilder("EventStoreConfig{maxStorageSizeInBytes=");
        sb.append(this.maxStorageSizeInBytes);
        sb.append(", loadBatchSize=");
        sb.append(this.loadBatchSize);
        sb.append(", criticalSectionEnterTimeoutMs=");
        sb.append(this.criticalSectionEnterTimeoutMs);
        sb.append(", eventCleanUpAge=");
        sb.append(this.eventCleanUpAge);
        sb.append(", maxBlobByteSizePerRow=");
        sb.append(this.maxBlobByteSizePerRow);
        sb.append("}");
        return sb.toString();
    }
}
