/*
 * An immutable holder of the key and value FieldTypes and their default objects, kept as given.
 * The defaults are untyped and not checked against the types.
 */
package unnamed;

/** The key and value types and defaults of a map field's entries. */
public final class MapEntryMetadata {
    public final FieldType keyType;
    public final Object defaultKey;
    public final FieldType valueType;
    public final Object defaultValue;

    public MapEntryMetadata(FieldType keyType, Object defaultKey, FieldType valueType, Object defaultValue) {
        this.keyType = keyType;
        this.defaultKey = defaultKey;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }
}
