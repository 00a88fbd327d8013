/*
 * Holds a message's default instance with the info string and object array that describe its
 * fields, all set once at construction; nothing here reads them.
 */
package unnamed;

/** A message's schema as generated code describes it: its default instance, field info and objects. */
public final class RawMessageInfo {
    public final GeneratedMessageBase defaultInstance;
    public final String info;
    public final Object[] objects;

    public RawMessageInfo(GeneratedMessageBase defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
