package unnamed;

/** Kotlin's require and check failures: IllegalArgumentException and IllegalStateException. */
public final class IdGenerator {
    private IdGenerator() {
    }

    /** A failed require: the message is the error code the callers match. */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reject(String message) {
        fail(message);
    }

    /** A failed check. */
    public static void q(String message) {
        throw new IllegalStateException(message);
    }
}
