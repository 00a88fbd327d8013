/*
 * An immutable link in a chain of segments, each pointing back to the previous one, with its id,
 * owning channel and pointer count fixed at construction.
 */
package unnamed;

/** A segment of a buffered channel's cell list. */
public final class ChannelSegment {
    public final long id;
    public final ChannelSegment previous;
    public final Object channel;
    public final int pointers;

    public ChannelSegment(long id, ChannelSegment previous, Object channel, int pointers) {
        this.id = id;
        this.previous = previous;
        this.channel = channel;
        this.pointers = pointers;
    }
}
