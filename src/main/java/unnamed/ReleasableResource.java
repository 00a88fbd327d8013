/*
 * close only sets closed to true, so a second call changes nothing.
 */
package unnamed;

/** A resource that releases itself once. */
public final class ReleasableResource implements Releasable {
    public boolean closed;

    @Override
    public void close() {
        closed = true;
    }
}
