/*
 * Supplies a LogEvent on demand, so building it can wait until it is recorded.
 */
package unnamed;

/** Builds a log event to record. */
public interface EventFactory {
    LogEvent createLogEvent();
}
