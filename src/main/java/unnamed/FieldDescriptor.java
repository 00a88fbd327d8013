/*
 * Pairs a field name with a raw map of properties keyed by annotation type.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

/** A field of an encoded object: its name and its properties, keyed by annotation type. */
public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * A shortcut for a field with no properties. The empty map is immutable, so nothing can be
     * added to it later.
     */
    public static FieldDescriptor of(String name) {
        return new FieldDescriptor(name, Collections.emptyMap());
    }
}
