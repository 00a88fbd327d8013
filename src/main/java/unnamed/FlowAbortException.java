/*
 * Cancellation signal raised when a flow needs no more elements, carrying the flow owner passed to
 * it.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class FlowAbortException extends CancellationException {
    /**
     * Transient, so Java serialization leaves the owner out.
     */
    public final transient Object flow;

    public FlowAbortException(final FlowOwner flow) {
        super("Flow was aborted, no more elements needed");
        this.flow = flow;
    }

    // Skips capturing the stack trace.
    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
