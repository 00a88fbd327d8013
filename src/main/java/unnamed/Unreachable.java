package unnamed;

import java.util.NoSuchElementException;

/** Reading past the end of an iterator. */
public final class Unreachable {
    private Unreachable() {
    }

    public static void fail() {
        throw new NoSuchElementException();
    }
}
