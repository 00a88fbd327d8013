/*
 * A single-method contract for cleaning up stored state. The cleanup result is untyped.
 */
package unnamed;

/** Cleans up stored state, inside one transaction. */
public interface Disposer {
    Object cleanup();
}
