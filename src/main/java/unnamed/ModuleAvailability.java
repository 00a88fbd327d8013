/*
 * Carries one availability flag, set at construction and final afterwards.
 */
package unnamed;

/** Whether an optional module is installed. */
public final class ModuleAvailability {
    public final boolean available;

    public ModuleAvailability(boolean available) {
        this.available = available;
    }
}
