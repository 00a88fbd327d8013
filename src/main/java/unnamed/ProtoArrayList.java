/*
 * A repeated field on top of ArrayList whose mutability is fixed at construction; the add, set and
 * remove-by-index overrides check it first.
 */
package unnamed;

import java.util.ArrayList;

/** A repeated field backed by an array list; EMPTY is the shared empty one, which can't change. */
public final class ProtoArrayList extends ArrayList implements ProtoList {
    /**
     * Built immutable and shared through ProtoConstants.EMPTY_LIST, so the check keeps one caller
     * from changing the list others hold.
     */
    public static final ProtoArrayList EMPTY = new ProtoArrayList(false);
    private final boolean isMutable;

    /**
     * The flag can't change for the list's life.
     */
    public ProtoArrayList(boolean isMutable) {
        this.isMutable = isMutable;
    }

    /**
     * Each override calls this before touching storage, so an immutable list throws
     * UnsupportedOperationException with its elements unchanged.
     */
    private void ensureIsMutable() {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean add(Object element) {
        ensureIsMutable();
        return super.add(element);
    }

    @Override
    public void add(int index, Object element) {
        ensureIsMutable();
        super.add(index, element);
    }

    @Override
    public Object set(int index, Object element) {
        ensureIsMutable();
        return super.set(index, element);
    }

    @Override
    public Object remove(int index) {
        ensureIsMutable();
        return super.remove(index);
    }
}
