/*
 * An unchecked exception whose three constructors pass a message, a cause or both straight to
 * RuntimeException.
 */
package unnamed;

/** The JSON library's base runtime exception. */
public class BaseException extends RuntimeException {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
