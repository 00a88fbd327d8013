/*
 * add returns an ObjectWriter, so field writes can be chained.
 */
package unnamed;

import java.io.IOException;

/** Where an {@link ObjectEncoder} writes each field's value. */
public interface ObjectWriter {
    ObjectWriter add(FieldDescriptor field, Object value) throws IOException;
}
