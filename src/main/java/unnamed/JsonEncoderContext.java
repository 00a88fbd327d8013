/*
 * Streams JSON through android.util.JsonWriter over the given Writer. add writes one object whose
 * logRequest array holds each request's String.valueOf text, and finish flushes it. Calls must end
 * with finish, or buffered text may never reach the Writer.
 */
package unnamed;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Writes an object as JSON with the configured encoders; a batch is written as an array of its requests' text. */
public final class JsonEncoderContext {
    public final JsonWriter jsonWriter;
    private final boolean ignoreNullValues;

    public JsonEncoderContext(Writer writer, Map<Class<?>, Object> objectEncoders, Map<Class<?>, Object> valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoderContext add(BatchRequest batch) throws IOException {
        // For two requests whose text is a and b, the output is {"logRequest":["a","b"]}.
        jsonWriter.beginObject().name("logRequest").beginArray();
        for (Object request : batch.requests) {
            // A null request is skipped when ignoreNullValues is set. Otherwise it is written as
            // the string "null", not as a JSON null.
            if (request == null && ignoreNullValues) {
                continue;
            }
            jsonWriter.value(String.valueOf(request));
        }
        jsonWriter.endArray().endObject();
        return this;
    }

    public void finish() throws IOException {
        // Flushing pushes buffered text to the Writer but does not close it.
        jsonWriter.flush();
    }
}
