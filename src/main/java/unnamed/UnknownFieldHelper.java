/*
 * Returns a writable unknown-field set for a message. On first use it replaces the shared empty
 * default with a fresh mutable set of capacity 8, so the default itself is never written to.
 */
package unnamed;

/** Reads and merges the unknown fields of generated messages. */
public final class UnknownFieldHelper {
    public final UnknownFieldSet getMutableUnknownFields(Object message) {
        GeneratedMessageBase generated = (GeneratedMessageBase) message;
        if (generated.unknownFields == UnknownFieldSet.DEFAULT_INSTANCE) {
            generated.unknownFields = new UnknownFieldSet(0, new int[8], new Object[8], true);
        }
        return generated.unknownFields;
    }
}
