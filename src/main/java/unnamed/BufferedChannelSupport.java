/*
 * A non-instantiable holder of one shared sentinel ChannelSegment with id -1, no previous segment,
 * no channel and zero pointers.
 */
package unnamed;

/** Buffered-channel constants. */
public final class BufferedChannelSupport {
    /** The segment that stands for none. */
    public static final ChannelSegment NULL_SEGMENT = new ChannelSegment(-1L, null, null, 0);

    private BufferedChannelSupport() {
    }
}
