/*
 * close only sets the closed flag, so calling it again changes nothing.
 */
package unnamed;

/** A handle to close. */
public final class CloseableHandle {
    public boolean closed;

    public void close() {
        closed = true;
    }
}
