/*
 * One class for two uses: encoderConfig is public and writable, while payload is read through
 * getPayload.
 */
package unnamed;

/**
 * A merged holder: a request encoder's configuration, or a channel reply's payload.
 */
public final class RequestHolder {
    /** The request encoder's configuration, when this holds an encoder. */
    public Object encoderConfig;
    private Object payload;

    /** The value this holds for a channel reply. */
    public Object getPayload() {
        return payload;
    }
}
