package unnamed;

import com.obvoro.client.tunnel.ReconnectBackoffPolicy;

import kotlin.jvm.functions.Function0;

/**
 * The optimiser's merged no-argument lambdas; kind picks the body: 12 is the reconnect backoff's
 * default jitter source.
 */
public final class IndexedSupplier implements Function0<Object> {
    private final int kind;

    public IndexedSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 12:
                return ReconnectBackoffPolicy.defaultJitter();
            default:
                throw new IllegalStateException("unknown lambda kind " + kind);
        }
    }
}
