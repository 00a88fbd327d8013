package unnamed;

import java.util.concurrent.ThreadFactory;

import com.obvoro.client.tunnel.TunnelCoordinatorKt;

/**
 * Merged thread-factory lambdas: each kind names its threads through its owner's function.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 1:
                return TunnelCoordinatorKt.newDnsHealthThread(runnable);
            case 2:
                return TunnelCoordinatorKt.newConnectedProofThread(runnable);
            default:
                throw new IllegalStateException("unknown thread factory kind " + kind);
        }
    }
}
