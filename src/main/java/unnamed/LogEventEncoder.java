package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class LogEventEncoder implements MessageEncoder {
    public static final LogEventEncoder INSTANCE;
    public static final EncodedField LOG_SOURCE;
    public static final EncodedField LOG_EVENT_DROPPED;

    static {
        LogEventEncoder encoder = new LogEventEncoder();
        INSTANCE = encoder;
        HashMap sourceProperties = MapUtils.hashMapOf(StorageMetricsOwner.class, new IntFactory(1));
        LOG_SOURCE = new EncodedField("logSource", MapUtils.copyOf(sourceProperties));
        HashMap droppedProperties = MapUtils.hashMapOf(StorageMetricsOwner.class, new IntFactory(2));
        LOG_EVENT_DROPPED = new EncodedField("logEventDropped", MapUtils.copyOf(droppedProperties));
    }

    @Override // unnamed.MessageEncoder
    public final void encode(Object value, Object output) throws IOException {
        LogEvent event = (LogEvent) value;
        ObjectWriter writer = (ObjectWriter) output;
        writer.add(LOG_SOURCE, event.logSource);
        writer.add(LOG_EVENT_DROPPED, event.logEventDropped);
    }
}
