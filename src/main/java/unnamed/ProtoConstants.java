/*
 * EMPTY_LIST is the same object as ProtoArrayList.EMPTY, so it rejects those overridden mutators.
 */
package unnamed;

/** Shared empty values of generated messages. */
public final class ProtoConstants {
    public static final ProtoList EMPTY_LIST = ProtoArrayList.EMPTY;

    private ProtoConstants() {
    }
}
