/*
 * Message schema whose hashing, equality, merging and size operations read a message's
 * unknown-field set. New instances come from the default message given at construction.
 * getSerializedSize sizes each entry as a group holding a type id and a bytes payload, and caches
 * the total on the set.
 */
package unnamed;

public final class UnknownFieldSetSchema implements MessageSchema {
    public final UnknownFieldHelper schemaHelper;
    public final MessageLiteBase defaultMessage;

    public UnknownFieldSetSchema(UnknownFieldHelper schemaHelper, MessageLiteBase defaultMessage) {
        this.schemaHelper = schemaHelper;
        this.defaultMessage = defaultMessage;
    }

    @Override
    public final int computeHashCode(GeneratedMessageBase messageLite) {
        // Null check on the helper before the set is read.
        this.schemaHelper.getClass();
        UnknownFieldSet unknownFieldSetLite = messageLite.unknownFields;
        return unknownFieldSetLite.hashCode();
    }

    @Override
    public final void mergeFrom(Object message, Object other) {
        // Merging of other's unknown fields into message is delegated to SchemaUtil along with the
        // helper.
        SchemaUtil.mergeUnknownFields(this.schemaHelper, message, other);
    }

    @Override
    public final void makeImmutable(Object message) {
        this.schemaHelper.getClass();
        UnknownFieldSet unknownFields = ((GeneratedMessageBase)message).unknownFields;
        // Clears the mutable flag on the set.
        if(unknownFields.isMutable) {
            unknownFields.isMutable = false;
        }
        SchemaGuard.reject(message);
        throw null;
    }

    @Override
    public final int getSerializedSize(GeneratedMessageBase messageLite) {
        this.schemaHelper.getClass();
        UnknownFieldSet unknownFields = messageLite.unknownFields;
        // -1 means the size has not been computed yet
        int cached = unknownFields.memoizedSerializedSize;
        // -1 triggers a single computation. The result is stored, so later calls return the cached
        // size directly.
        if(cached == -1) {
            int size = 0;
            for(int index = 0; index < unknownFields.count; index++) {
                // Each tag keeps the field number above its three low bits, so >>> 3 recovers it.
                // For example, tag 82 (binary 1010010) gives field 10.
                int fieldNumber = unknownFields.tags[index] >>> 3;
                ByteStringValue value = (ByteStringValue)unknownFields.objects[index];
                // Per entry: tag 1 counted twice, tag 2 followed by the field number as an
                // unsigned varint, then field 3 holding the bytes value.
                int groupTagsSize = CodedOutput.computeTagSize(1) * 2;
                int typeIdTagSize = CodedOutput.computeTagSize(2);
                int headerSize = CodedOutput.computeUInt32SizeNoTag(fieldNumber) + typeIdTagSize + groupTagsSize;
                size += CodedOutput.computeBytesSize(3, value) + headerSize;
            }

            unknownFields.memoizedSerializedSize = size;
            return size;
        }
        return cached;
    }

    @Override
    public final boolean isInitialized(Object message) {
        SchemaGuard.reject(message);
        throw null;
    }

    @Override
    public final void writeTo(Object message, MessageWriter writer) {
        SchemaGuard.reject(message);
        throw null;
    }

    @Override
    public final boolean messagesEqual(GeneratedMessageBase first, GeneratedMessageBase second) {
        // Equality compares only the two unknown-field sets.
        this.schemaHelper.getClass();
        UnknownFieldSet unknownFields = first.unknownFields;
        this.schemaHelper.getClass();
        return unknownFields.equals(second.unknownFields);
    }

    @Override
    public final void mergeFromReader(Object message, InputReader reader, ExtensionLookup extensionRegistry) {
        this.schemaHelper.getMutableUnknownFields(message);
        message.getClass();
        throw new ClassCastException();
    }

    @Override
    public final GeneratedMessageBase newInstance() {
        // A GeneratedMessageBase prototype creates its own mutable instance. Otherwise
        // runMethod(5) is expected to return a builder, matching case 4 of the message classes'
        // dynamicMethod, and its partial build is returned.
        MessageLiteBase prototype = this.defaultMessage;
        return prototype instanceof GeneratedMessageBase ? ((GeneratedMessageBase)prototype).newMutableInstance() : ((MessageBuilder)((GeneratedMessageBase)prototype).runMethod(5)).buildPartial();
    }
}
