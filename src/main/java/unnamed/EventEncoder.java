/*
 * A single-method encoder callback that may throw IOException while writing a value into a
 * context.
 */
package unnamed;

import java.io.IOException;

/** Encodes one event into an {@link ObjectWriter}, as the event encoders do. */
public interface EventEncoder {
    void accept(Object value, Object context) throws IOException;
}
