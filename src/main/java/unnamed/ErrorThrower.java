package unnamed;

/** Throws a runtime error built from message parts and a cause. */
public final class ErrorThrower {
    private ErrorThrower() {
    }

    public static void raise(String prefix, String subject, String suffix, Throwable cause) {
        throw new RuntimeException(prefix + subject + suffix, cause);
    }
}
