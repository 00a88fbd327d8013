package unnamed;

/** Kotlin's check and checkNotNull failures. */
public final class StateChecks {
    private StateChecks() {
    }

    public static Void fail(String message) {
        throw new IllegalStateException(message);
    }
}
