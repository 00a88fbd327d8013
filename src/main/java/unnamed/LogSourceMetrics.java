/*
 * Pairs a log source name with its list of dropped-event entries. The list is held as given, so
 * later changes to it show through.
 */
package unnamed;

import java.util.List;

/** One log source's dropped-event counts, as the log-event encoder writes them. */
public final class LogSourceMetrics {
    public final String logSource;
    public final List logEventDropped;

    public LogSourceMetrics(String logSource, List logEventDropped) {
        this.logSource = logSource;
        this.logEventDropped = logEventDropped;
    }
}
