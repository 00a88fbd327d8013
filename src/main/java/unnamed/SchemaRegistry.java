/*
 * Collects each field's properties as a read-only map in one shared list. Encoders call the
 * property methods to make a field's map, the tag methods to store that map and get the next
 * field's tag, and the register methods to store the last one. The many method names are aliases
 * for these three steps.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the field properties of the encoders' schemas. The calls nest as the encoders inline
 * them: a property call gives one field's properties (annotation type to value), a tag call ends
 * that field and gives the next field's tag, and a register call ends the last one.
 */
public final class SchemaRegistry {
    /** Every field's properties, in the order the encoders built them. */
    public static final List<Map> FIELDS = Collections.synchronizedList(new ArrayList<>());

    private SchemaRegistry() {
    }

    /** One field's properties: its annotation value under the annotation type. */
    public static Object describe(Class type, Object value) {
        // A fresh map for each call, so fields never share property maps.
        HashMap properties = new HashMap();
        // Any Integer value becomes a ProtobufTagImpl, whatever the type:
        // describe(ProtobufTag.class, 1) gives {ProtobufTag: @ProtobufTag(tag=1)}, while other
        // values are stored as they are.
        properties.put(type, value instanceof Integer ? new ProtobufTagImpl((Integer) value) : value);
        return properties;
    }

    /** Ends the field whose properties are given; the next field has this tag. */
    public static Object withTag(Object properties, int tag) {
        // The map is stored first and the tag goes back boxed, so
        // withTag(describe(ProtobufTag.class, 1), 2) stores field 1's map and returns 2 for the
        // next describe call.
        register(properties);
        return tag;
    }

    /** Ends the last field. */
    public static void register(Object properties) {
        // Stores a read-only view, so nothing can change the map through FIELDS; the synchronized
        // list keeps adds from different threads from clashing. A non-Map argument throws
        // ClassCastException.
        FIELDS.add(Collections.unmodifiableMap((Map) properties));
    }

    /**
     * This and the property methods below all return describe(type, value) unchanged.
     */
    public static Object withAnnotation(Class type, Object value) {
        return describe(type, value);
    }

    public static Object attachAnnotation(Class type, Object value) {
        return describe(type, value);
    }

    public static Object addAnnotation(Class type, Object value) {
        return describe(type, value);
    }

    public static Object annotate(Class type, Object value) {
        return describe(type, value);
    }

    public static Object describeField(Class type, Object value) {
        return describe(type, value);
    }

    public static Object forClass(Class type, Object value) {
        return describe(type, value);
    }

    public static Object mapping(Class type, Object value) {
        return describe(type, value);
    }

    public static Object withProperty(Class type, Object value) {
        return describe(type, value);
    }

    public static Object descriptor(Class type, Object value) {
        return describe(type, value);
    }

    public static Object of(Class type, Object value) {
        return describe(type, value);
    }

    /**
     * This and the tag methods below all behave as withTag.
     */
    public static Object nextTag(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object nextIndex(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object withFieldTag(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object indexed(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object withOrder(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object tagged(Object properties, int tag) {
        return withTag(properties, tag);
    }

    public static Object tagAt(Object properties, int tag) {
        return withTag(properties, tag);
    }

    /**
     * This and build behave as register.
     */
    public static void buildField(Object properties) {
        register(properties);
    }

    public static void build(Object properties) {
        register(properties);
    }
}
