/*
 * A Function0 whose body is picked by a kind fixed at construction. Kinds 10 and 13 build message
 * codecs for two channel APIs, and kind 12 returns the reconnect backoff's default jitter. Every
 * invoke calls the factory again; nothing is cached here.
 */
package unnamed;

import com.obvoro.client.tunnel.QuickConnectFlutterApi;
import com.obvoro.client.tunnel.ReconnectBackoffPolicy;
import com.obvoro.client.tunnel.TunnelApi_gKt;

import kotlin.jvm.functions.Function0;

/**
 * The optimiser's merged no-argument lambdas; kind picks the body: 10 and 13 make the
 * quick-connect and tunnel API codecs, 12 is the reconnect backoff's default jitter source.
 */
public final class IndexedSupplier implements Function0<Object> {
    private final int kind;

    public IndexedSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 10:
                return QuickConnectFlutterApi.createQuickConnectCodec();
            case 13:
                return TunnelApi_gKt.createTunnelApiCodec();
            case 12:
                return ReconnectBackoffPolicy.defaultJitter();
            // Any other kind fails only when invoked, not when constructed.
            default:
                throw new IllegalStateException("unknown lambda kind " + kind);
        }
    }
}
