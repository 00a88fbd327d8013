/*
 * Holds the default message and the instance made from it by newMutableInstance at construction;
 * buildPartial returns that same instance as it stands, with no checks.
 */
package unnamed;

/** Protobuf-lite's builder: a mutable copy of the message it builds. */
public class MessageBuilder {
    public final GeneratedMessageBase defaultInstance;
    public GeneratedMessageBase instance;

    public MessageBuilder(GeneratedMessageBase defaultInstance) {
        this.defaultInstance = defaultInstance;
        this.instance = defaultInstance.newMutableInstance();
    }

    public final GeneratedMessageBase buildPartial() {
        return instance;
    }
}
