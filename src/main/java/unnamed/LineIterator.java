package unnamed;

import java.util.Iterator;

import kotlin.text.StringsKt;

/**
 * Iterates the lines of a text as Kotlin's lineSequence does (\n, \r\n and \r all end a line).
 */
public final class LineIterator implements Iterator<String> {
    private final Iterator<String> lines;

    public LineIterator(CharSequence text) {
        this.lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public String next() {
        return lines.next();
    }
}
