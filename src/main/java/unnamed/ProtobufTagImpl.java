/*
 * Lets code make a ProtobufTag value without an annotated element, comparing and hashing as the
 * Annotation contract asks.
 */
package unnamed;

import java.lang.annotation.Annotation;

/** A {@link ProtobufTag} made at run time. */
public final class ProtobufTagImpl implements ProtobufTag {
    private final int tag;

    public ProtobufTagImpl(int tag) {
        this.tag = tag;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return ProtobufTag.class;
    }

    @Override
    public boolean equals(Object other) {
        // Equal to any ProtobufTag with the same tag, whether made here or read by reflection.
        return other instanceof ProtobufTag && ((ProtobufTag) other).tag() == tag;
    }

    @Override
    public int hashCode() {
        // Annotation hash rule: 127 times the member name's hash, XOR the value's hash, which for
        // an int is the int itself.
        return (127 * "tag".hashCode()) ^ tag;
    }

    @Override
    public String toString() {
        return "@ProtobufTag(tag=" + tag + ")";
    }
}
