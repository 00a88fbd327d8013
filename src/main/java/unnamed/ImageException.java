/*
 * A checked exception that pairs a message with a numeric error code the caller can branch on.
 */
package unnamed;

/** An image the vision pipeline cannot take, with its error code. */
public final class ImageException extends Exception {
    public final int code;

    public ImageException(String message, int code) {
        super(message);
        this.code = code;
    }
}
