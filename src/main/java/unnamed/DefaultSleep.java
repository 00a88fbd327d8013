/*
 * A sleep function that, for kind 0, waits the given number of milliseconds through
 * AndroidAmneziaBackend.sleepMillis; other kinds throw when invoked.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.obvoro.client.tunnel.engine.AndroidAmneziaBackend;

/**
 * The AmneziaWG backend's default sleep lambda. An interrupt keeps the thread's interrupt flag
 * and ends the wait with IllegalStateException.
 */
public final class DefaultSleep implements Function1<Long, Unit> {
    private final int kind;

    public DefaultSleep(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke(Long millis) {
        if (kind != 0) {
            throw new IllegalStateException("unknown sleep kind " + kind);
        }
        try {
            return AndroidAmneziaBackend.sleepMillis(millis);
        } catch (InterruptedException error) {
            // Catching InterruptedException clears the flag, so it is set again here for code
            // further up the stack to see.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }
    }
}
