/*
 * An immutable record of a builder, a numeric code and an immediate flag. The builder reference is
 * shared, not copied.
 */
package unnamed;

/** A log event ready to record. */
public final class LogEvent {
    public final LogEventBuilder builder;
    public final int code;
    public final boolean immediate;

    public LogEvent(LogEventBuilder builder, int code, boolean immediate) {
        this.builder = builder;
        this.code = code;
        this.immediate = immediate;
    }
}
