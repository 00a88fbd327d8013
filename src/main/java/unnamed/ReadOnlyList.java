/*
 * EMPTY wraps a fresh zero-length array, so the one shared list has no elements.
 */
package unnamed;

/** Shared read-only lists. */
public final class ReadOnlyList {
    public static final ArrayReadOnlyList EMPTY = new ArrayReadOnlyList(new Object[0]);

    private ReadOnlyList() {
    }
}
