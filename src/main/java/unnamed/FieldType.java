/*
 * Lists protobuf field types; only STRING is defined.
 */
package unnamed;

/** Protobuf field types. */
public enum FieldType {
    STRING
}
