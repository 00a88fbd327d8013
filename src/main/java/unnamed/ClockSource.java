/*
 * A clock function whose kind, fixed at construction, chooses whose currentTimeMillis supplies the
 * time when invoked.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.obvoro.client.tunnel.engine.AwgEngineAdapter;
import com.obvoro.client.tunnel.engine.DefaultEngineAdapterFactory;

/**
 * Merged default-clock lambdas: each kind reads the wall clock through its owner's function.
 */
public final class ClockSource implements Function0<Long> {
    private final int kind;

    public ClockSource(int kind) {
        this.kind = kind;
    }

    @Override
    public Long invoke() {
        switch (kind) {
            case 4:
                return AwgEngineAdapter.currentTimeMillis();
            case 5:
                return DefaultEngineAdapterFactory.currentTimeMillis();
            // Only kinds 4 and 5 are accepted; a bad kind is not rejected at construction, only
            // here at invoke.
            default:
                throw new IllegalStateException("unknown clock kind " + kind);
        }
    }
}
