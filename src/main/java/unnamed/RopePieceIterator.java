/*
 * Walks a rope's leaves left to right, using a stack instead of recursion and always keeping the
 * next non-empty leaf ready.
 */
package unnamed;

import java.util.NoSuchElementException;
import java.util.ArrayDeque;

/** Walks a rope's flat pieces from left to right, skipping empty ones. */
public final class RopePieceIterator {
    /**
     * Ropes whose left side has been entered and whose right side is still to visit.
     */
    private final ArrayDeque<ByteRope> parents = new ArrayDeque<>();
    private LeafBytes next;

    public RopePieceIterator(ByteRope rope) {
        this.next = leftmost(rope);
    }

    private LeafBytes leftmost(Object node) {
        // Goes down the left spine, pushing each rope, so the deepest left leaf comes out first; a
        // null node ends the loop and gives null.
        while (node instanceof ByteRope) {
            parents.push((ByteRope) node);
            node = ((ByteRope) node).left;
        }
        return (LeafBytes) node;
    }

    private LeafBytes advance() {
        while (!parents.isEmpty()) {
            // Pops the nearest unvisited right side and takes its leftmost leaf; the loop goes on
            // past empty or null leaves.
            LeafBytes piece = leftmost(parents.pop().right);
            if (piece != null && piece.bytes.length > 0) {
                return piece;
            }
        }
        return null;
    }

    public boolean hasNext() {
        // Only the first leaf can be empty here, since advance never returns one; this skips it.
        if (next != null && next.bytes.length == 0) {
            next = advance();
        }
        return next != null;
    }

    public LeafBytes nextPiece() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        LeafBytes piece = next;
        // Advancing before returning keeps next on the following non-empty leaf: a rope of "ab"
        // and a rope of "" and "c" yields "ab", then "c".
        next = advance();
        return piece;
    }
}
