/*
 * Wraps the cause of a failed parse in a BaseException.
 */
package unnamed;

/** A JSON document that could not be parsed. */
public final class JsonParseFailure extends BaseException {
    public JsonParseFailure(Throwable cause) {
        super(cause);
    }
}
