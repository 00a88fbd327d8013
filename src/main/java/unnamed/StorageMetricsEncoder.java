/*
 * A singleton encoder that writes a StorageMetricsMessage as a single field, its metrics value,
 * under a descriptor named storageMetrics that carries a ProtobufTag with tag 1. The descriptor is
 * built once at class load, with an unmodifiable copy of its annotation map.
 */
package unnamed;

import java.util.Collections;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import java.io.IOException;
import java.util.HashMap;

public final class StorageMetricsEncoder implements ObjectEncoder {
	public static final StorageMetricsEncoder INSTANCE;
	public static final FieldDescriptor STORAGE_METRICS_DESCRIPTOR;

	@Override
	public final void encode(Object obj, Object writerObject) throws IOException {
		StorageMetricsMessage message = (StorageMetricsMessage)obj;
		((ObjectWriter)writerObject).add(STORAGE_METRICS_DESCRIPTOR, message.metrics);
	}

	static {
		INSTANCE = new StorageMetricsEncoder();
		HashMap annotations = MapsKt.hashMapOf(new Pair(ProtobufTag.class, new ProtobufTagImpl(1)));
		STORAGE_METRICS_DESCRIPTOR = new FieldDescriptor("storageMetrics", Collections.unmodifiableMap(new HashMap(annotations)));
	}
}
