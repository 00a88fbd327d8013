/*
 * Walks a LeafBytes array from index 0 upward, one byte per call. It shares the piece's array
 * rather than copying it.
 */
package unnamed;

import java.util.NoSuchElementException;

/** Iterates one flat piece's bytes. */
public final class LeafByteIterator extends ByteIteratorBase {
    private final byte[] bytes;
    private int position;

    public LeafByteIterator(LeafBytes piece) {
        super(0);
        this.bytes = piece.bytes;
    }

    @Override
    public boolean hasNext() {
        return position < bytes.length;
    }

    @Override
    public byte nextByte() {
        // Past the end it throws NoSuchElementException, as the Iterator contract expects, rather
        // than an array index error.
        if (position >= bytes.length) {
            throw new NoSuchElementException();
        }
        return bytes[position++];
    }
}
