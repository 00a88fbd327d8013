/*
 * Shares one map-entry description with string keys and values, each defaulting to empty.
 */
package unnamed;

public abstract class DefaultStringValue {
    public static final MapEntryMetadata DEFAULT_VALUE;

    static {
        final FieldType string = FieldType.STRING;
        DEFAULT_VALUE = new MapEntryMetadata(string, "", string, "");
    }
}
