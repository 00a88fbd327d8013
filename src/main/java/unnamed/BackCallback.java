/*
 * Holds a mutable enabled flag, true from construction until setEnabled changes it.
 */
package unnamed;

/** A back-press callback that can be switched off. */
public final class BackCallback {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
