/*
 * An immutable wrapper holding one untyped store reference.
 */
package unnamed;

/** Holds an event store. */
public final class StoreHolder {
    public final Object store;

    public StoreHolder(Object store) {
        this.store = store;
    }
}
