/*
 * Identifies an in-flight stage by its key. autoInstall is volatile, so a change made on one
 * thread is seen by the others.
 */
package unnamed;

/** The stage in flight: what it stages, and whether it installs when done. */
public final class InstallToken {
    public final Object key;
    public volatile boolean autoInstall;

    public InstallToken(Object key, boolean autoInstall) {
        this.key = key;
        this.autoInstall = autoInstall;
    }
}
