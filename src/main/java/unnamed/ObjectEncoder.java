/*
 * One method: encode gets the value and the writer, both typed as Object, and may throw
 * IOException.
 */
package unnamed;

import java.io.IOException;

/** Encodes one object's fields into an {@link ObjectWriter}. */
public interface ObjectEncoder {
    void encode(Object value, Object writer) throws IOException;
}
