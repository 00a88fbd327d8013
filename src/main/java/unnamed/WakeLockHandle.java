/*
 * The held flag is volatile, so a change made on one thread is seen by others.
 */
package unnamed;

/** A wake lock and whether it is held. */
public final class WakeLockHandle {
    public volatile boolean held;
}
