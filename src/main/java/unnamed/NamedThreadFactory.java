/*
 * Makes threads for three owners chosen by the kind passed at construction: kind 0 builds a named
 * daemon thread here, kinds 1 and 2 pass the runnable to their owner's thread functions. Since
 * kind is final, one instance always serves one kind.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

import com.obvoro.client.tunnel.TunnelCoordinatorKt;

/**
 * Merged thread-factory lambdas: kind 0 makes the updater's daemon worker; 1 and 2 name their
 * threads through their owner's function.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "ObvoroApkUpdater");
                // A daemon thread doesn't keep the JVM alive at exit.
                thread.setDaemon(true);
                return thread;
            }
            case 1:
                return TunnelCoordinatorKt.newDnsHealthThread(runnable);
            case 2:
                return TunnelCoordinatorKt.newConnectedProofThread(runnable);
            default:
                // Any other kind throws on its first thread request instead of making an unnamed
                // thread.
                throw new IllegalStateException("unknown thread factory kind " + kind);
        }
    }
}
