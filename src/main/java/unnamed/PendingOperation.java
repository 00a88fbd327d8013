/*
 * Each instance owns a fresh CompletableFuture that completes once; later complete calls return
 * false and change nothing.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;

/** An operation whose completion is signalled. */
public final class PendingOperation {
    public final CompletableFuture<Object> completion = new CompletableFuture<>();
}
