/*
 * Singleton encoder that writes a LogSourceMetrics as two fields: logSource with ProtobufTag 1,
 * then logEventDropped with tag 2. Both FieldDescriptors are built once at class load. Each is
 * built from a properties map that is copied into a new HashMap and wrapped unmodifiable.
 */
package unnamed;

import java.util.Collections;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import java.io.IOException;
import java.util.HashMap;

public final class LogEventEncoder implements ObjectEncoder {
    public static final LogEventEncoder INSTANCE;
    public static final FieldDescriptor LOG_SOURCE;
    public static final FieldDescriptor LOG_EVENT_DROPPED;

    static {
        LogEventEncoder encoder = new LogEventEncoder();
        INSTANCE = encoder;
        HashMap sourceProperties = MapsKt.hashMapOf(new Pair(ProtobufTag.class, new ProtobufTagImpl(1)));
        LOG_SOURCE = new FieldDescriptor("logSource", Collections.unmodifiableMap(new HashMap(sourceProperties)));
        HashMap droppedProperties = MapsKt.hashMapOf(new Pair(ProtobufTag.class, new ProtobufTagImpl(2)));
        LOG_EVENT_DROPPED = new FieldDescriptor("logEventDropped", Collections.unmodifiableMap(new HashMap(droppedProperties)));
    }

    @Override // unnamed.ObjectEncoder
    public final void encode(Object value, Object output) throws IOException {
        // A value of any other type fails here with ClassCastException, and the output must be an
        // ObjectWriter.
        LogSourceMetrics event = (LogSourceMetrics) value;
        ObjectWriter writer = (ObjectWriter) output;
        writer.add(LOG_SOURCE, event.logSource);
        writer.add(LOG_EVENT_DROPPED, event.logEventDropped);
    }
}
