/*
 * An unchecked exception, so callers need not declare it. It carries only a message.
 */
package unnamed;

/** An object could not be encoded. */
public final class EncodeFailure extends RuntimeException {
    public EncodeFailure(String message) {
        super(message);
    }
}
