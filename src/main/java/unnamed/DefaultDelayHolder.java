/*
 * Holds a single constant setting of zero and cannot be instantiated.
 */
package unnamed;

/** The default delay source's setting. */
public final class DefaultDelayHolder {
    public static final int value = 0;

    private DefaultDelayHolder() {
    }
}
