package unnamed;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/**
 * The optimiser's merged Sequence objects that wrap a captured value; kind picks the body: 1 is
 * Iterable.asSequence() over the captured list.
 */
public final class IndexedSource implements Sequence<Object> {
    private final int kind;
    private final Object captured;

    public IndexedSource(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Iterator<Object> iterator() {
        switch (kind) {
            case 1:
                return ((Iterable<Object>) captured).iterator();
            default:
                throw new IllegalStateException("unknown sequence kind " + kind);
        }
    }
}
