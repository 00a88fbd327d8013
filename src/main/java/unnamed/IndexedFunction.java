/*
 * Holds a kind number and a target object with no behaviour attached; callers read both fields
 * directly.
 */
package unnamed;

/** A merged lambda: kind 2 produces the store's file through its target. */
public final class IndexedFunction {
    public final int kind;
    public final Object target;

    public IndexedFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
