/*
 * One method, close, releasing what the implementer holds; it declares no checked exception.
 */
package unnamed;

/** A resource to release. */
public interface Releasable {
    void close();
}
