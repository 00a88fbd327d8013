/*
 * Message class with body and header submessages, a name string, three list fields and presence
 * bits. The constructor starts the name empty and points all three lists at one shared empty list.
 * dynamicMethod answers numbered requests and uses ProtoMessageBuilder as its builder.
 */
package unnamed;

public final class ProtoMultiFieldMessage extends GeneratedMessageBase {

    private static final ProtoMultiFieldMessage defaultInstance = new ProtoMultiFieldMessage();
    private int bitField0;
    private BodyMessage body;
    private HeaderMessage header;
    private String name;
    private ProtoList items;
    private ProtoList extras;
    private ProtoList notes;

    static {
        GeneratedMessageBase.registerDefaultInstance(ProtoMultiFieldMessage.class, defaultInstance);
    }

    public ProtoMultiFieldMessage() {
        this.name = "";
        this.items = ProtoConstants.EMPTY_LIST;
        // The chained assignments give extras and notes the same EMPTY_LIST reference as items, so
        // a new instance allocates no lists.
        this.extras = this.items;
        this.notes = this.extras;
    }

    @Override
    public final Object dynamicMethod(int i, GeneratedMessageBase other) {
        // With i counted from 1: i=2 (case 1) returns null, i=3 the layout info, i=4 a fresh
        // instance, i=5 a builder and i=6 the default instance.
        switch(i - 1) {
            case 0: {
                return (byte)1;
            }
            case 1: {
                return null;
            }
            case 2: {
                // Layout info over the shared default instance, carrying seven entries.
                return new RawMessageInfo(
                    ProtoMultiFieldMessage.defaultInstance,
                    "",
                    new Object[]{"", "", "", "", "", "", ""});
            }
            case 3: {
                return new ProtoMultiFieldMessage();
            }
            case 4: {
                return new ProtoMessageBuilder(ProtoMultiFieldMessage.defaultInstance);
            }
            case 5: {
                return ProtoMultiFieldMessage.defaultInstance;
            }
            default: {
                return null;
            }
        }
    }
}
