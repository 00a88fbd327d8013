/*
 * A clock function that, for kind 0, reads the time from AndroidAmneziaBackend.currentTimeMs; any
 * other kind throws IllegalStateException when invoked rather than at construction.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.engine.AndroidAmneziaBackend;

/**
 * The AmneziaWG backend's default clock lambda.
 */
public final class DefaultClock implements Function0<Long> {
    private final int kind;

    public DefaultClock(int kind) {
        this.kind = kind;
    }

    @Override
    public Long invoke() {
        if (kind != 0) {
            throw new IllegalStateException("unknown clock kind " + kind);
        }
        return AndroidAmneziaBackend.currentTimeMs();
    }
}
