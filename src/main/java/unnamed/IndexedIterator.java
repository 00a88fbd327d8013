package unnamed;

import java.util.Iterator;

/**
 * Iterates an iterable's elements in order (kind 0).
 */
public final class IndexedIterator implements Iterator<Object> {
    private final Iterator<?> source;

    public IndexedIterator(int kind, Iterable<?> items) {
        this.source = items.iterator();
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return source.next();
    }
}
