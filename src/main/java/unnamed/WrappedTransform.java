/*
 * An UpdateTransform that bundles another transform with a state object and a kind number, all
 * fixed at construction.
 */
package unnamed;

/** A transform wrapped for a store (kind 8). */
public final class WrappedTransform implements UpdateTransform {
    public final UpdateTransform transform;
    public final Object state;
    public final int kind;

    public WrappedTransform(UpdateTransform transform, Object state, int kind) {
        this.transform = transform;
        this.state = state;
        this.kind = kind;
    }
}
