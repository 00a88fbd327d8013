/*
 * Walks a rope's bytes in order by chaining per-piece iterators. The constructor primes the first
 * piece, and nextByte drains the current piece; once that piece reports no more bytes, it swaps in
 * the next piece from the shared RopePieceIterator.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class ByteIterator extends ByteIteratorBase {
    public final RopePieceIterator source;
    public ByteIteratorBase current;

    public ByteIterator(ByteRope rope) {
        super(6);
        this.source = new RopePieceIterator(rope);
        // Prefetched here so hasNext can answer from current alone. A rope whose source yields no
        // pieces leaves it null, so hasNext is false at once.
        this.current = this.fetchNext();
    }

    public final LeafByteIterator fetchNext() {
        if (this.source.hasNext()) {
            LeafBytes piece = this.source.nextPiece();
            return new LeafByteIterator(piece);
        }
        return null;
    }

    @Override
    public final boolean hasNext() {
        return this.current != null;
    }

    @Override
    public final byte nextByte() {
        ByteIteratorBase current = this.current;
        if (current != null) {
            final byte value = current.nextByte();
            if (!this.current.hasNext()) {
                this.current = this.fetchNext();
            }
            return value;
        }
        throw new NoSuchElementException();
    }
}
