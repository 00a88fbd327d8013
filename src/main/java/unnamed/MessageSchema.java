/*
 * Operations that act on message objects without knowing their class: equality and hashing,
 * merging from another message or from a reader with an extension registry, sizing and writing,
 * initialization checks, freezing, and creating instances.
 */
package unnamed;

public interface MessageSchema {
    int computeHashCode(GeneratedMessageBase message);
    void mergeFrom(Object message, Object other);
    void makeImmutable(Object message);
    int getSerializedSize(GeneratedMessageBase message);
    boolean isInitialized(Object message);
    void writeTo(Object message, MessageWriter writer);
    boolean messagesEqual(GeneratedMessageBase first, GeneratedMessageBase second);
    void mergeFromReader(Object message, InputReader reader, ExtensionLookup extensionRegistry);
    GeneratedMessageBase newInstance();
}
