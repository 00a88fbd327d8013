/*
 * reject throws NullPointerException for a null message and returns quietly for anything else.
 */
package unnamed;

/** Rejects a message this schema cannot handle. */
public final class SchemaGuard {
    private SchemaGuard() {
    }

    public static void reject(Object message) {
        if (message == null) {
            throw new NullPointerException();
        }
    }
}
