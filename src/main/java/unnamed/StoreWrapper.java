/*
 * Pairs a kind number with the wrapped target; both are final public fields set at construction.
 */
package unnamed;

/** A data store wrapped for its callers; kind 18 hands every call on to the wrapped store. */
public final class StoreWrapper {
    public final int kind;
    public final Object target;

    public StoreWrapper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
