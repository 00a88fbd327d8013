/*
 * An immutable pair of a read timeout and the RequestHolder used to encode requests, both set at
 * construction.
 */
package unnamed;

/** A transport backend's settings: read timeout and the request encoder. */
public final class BackendConfig {
    public final int readTimeout;
    public final RequestHolder dataEncoder;

    public BackendConfig(int readTimeout, RequestHolder dataEncoder) {
        this.readTimeout = readTimeout;
        this.dataEncoder = dataEncoder;
    }
}
