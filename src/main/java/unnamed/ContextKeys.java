/*
 * Holds one shared identity key object under which the job is stored.
 */
package unnamed;

/** Keys of a coroutine context's elements. */
public final class ContextKeys {
    /** The job's key. */
    public static final Object KEY = new Object();

    private ContextKeys() {
    }
}
