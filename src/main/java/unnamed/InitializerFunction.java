/*
 * A Function0 with one supported kind, 16, which resolves the connect-from-shade action on every
 * call without caching the result. Any other kind throws IllegalStateException on invoke, not on
 * construction.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.TunnelShadeDirectConnectIntents;

/**
 * Merged lazy initialisers: kind 16 resolves the service's connect-from-shade action.
 */
public final class InitializerFunction implements Function0<Object> {
    private final int kind;

    public InitializerFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 16) {
            return TunnelShadeDirectConnectIntents.resolveConnectFromShadeAction();
        }
        throw new IllegalStateException("unknown initializer kind " + kind);
    }
}
