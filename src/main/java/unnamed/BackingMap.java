/*
 * Keeps parallel key and value arrays with a modCount and an isReadOnly flag; prepareForWrite,
 * called before any write, throws UnsupportedOperationException whenever that flag is true.
 */
package unnamed;

/** The arrays behind a map builder's entries, with a count of structural changes. */
public final class BackingMap {
    public Object[] keys;
    public Object[] values;
    public int modCount;
    public boolean isReadOnly;

    public BackingMap(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }

    /** Fails once the map has been built. */
    public final void prepareForWrite() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
