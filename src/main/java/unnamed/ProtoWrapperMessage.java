package unnamed;

public final class ProtoWrapperMessage extends GeneratedMessageBuilder {
    public ProtoWrapperMessage(GeneratedMessageBase defaultInstance) {
        super(defaultInstance);
    }
}
