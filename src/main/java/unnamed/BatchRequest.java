/*
 * Wraps a list of requests to encode together; the list is stored as given, not copied.
 */
package unnamed;

import java.util.List;

/** A batch of log requests to encode. */
public final class BatchRequest {
    public final List<Object> requests;

    public BatchRequest(List<Object> requests) {
        this.requests = requests;
    }
}
