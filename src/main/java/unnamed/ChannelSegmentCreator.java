/*
 * Provides one shared two-argument function reference that builds a channel segment. Given a
 * numeric segment id and the previous segment, it returns a new segment linked to that previous
 * segment and to the same channel.
 */
package unnamed;

import java.util.Objects;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ChannelSegmentCreator extends FunctionReferenceImpl implements Function2 {
    public static final ChannelSegmentCreator createSegmentReference;

    @Override
    public final Object invoke(Object id, Object previous) {
        long segmentId = ((Number)id).longValue();
        ChannelSegment previousSegment = (ChannelSegment)previous;
        ChannelSegment nullSegment = BufferedChannelSupport.NULL_SEGMENT;
        // previousSegment and its channel must both be non-null. requireNonNull throws
        // NullPointerException on a null channel, and a null previous segment fails on the field
        // read.
        return new ChannelSegment(segmentId, previousSegment, Objects.requireNonNull(previousSegment.channel), 0);
    }

    static {
        // Created once at class load, so every caller shares this single reference object.
        createSegmentReference = new ChannelSegmentCreator(2, BufferedChannelSupport.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);  // arity:2
    }

    public ChannelSegmentCreator(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
