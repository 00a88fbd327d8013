package unnamed;

/** Throws a runtime error with a message and cause. */
public final class Failures {
    private Failures() {
    }

    /** Throws IllegalStateException with the parts joined. */
    public static void illegalState(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part);
        }
        throw new IllegalStateException(message.toString());
    }

    public static void raise(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    /** Rejects a value of the wrong type. */
    public static void raise() {
        throw new ClassCastException();
    }
}
