/*
 * Lets subclasses yield primitive bytes through nextByte, while next boxes each into a Byte for
 * the raw Iterator interface.
 */
package unnamed;

import java.util.Iterator;

/** An iterator over bytes. */
public abstract class ByteIteratorBase implements Iterator {
    public final int kind;

    public ByteIteratorBase(int kind) {
        this.kind = kind;
    }

    public abstract byte nextByte();

    @Override
    public final Object next() {
        return nextByte();
    }
}
