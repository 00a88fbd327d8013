/*
 * Exception built from a message, a cause, or both, each passed straight to BaseException's
 * matching constructor.
 */
package unnamed;

public final class ChainedException extends BaseException {
    public ChainedException(final String message) {
        super(message);
    }

    public ChainedException(final String s, final Throwable cause) {
        super(s, cause);
    }

    public ChainedException(final Throwable cause) {
        super(cause);
    }
}
