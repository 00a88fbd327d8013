/*
 * Reads one JSON value and wraps it: the JSONObject.NULL sentinel becomes the shared
 * JsonNullValue, and anything else becomes a new JsonTreeElement.
 */
package unnamed;

import java.io.IOException;

/** The JSON element reader. */
public final class TypeAdapterRegistry {
    public static final TypeAdapterRegistry JSON_ELEMENT = new TypeAdapterRegistry();

    public Object read(JsonTokenReader reader) throws IOException {
        Object value = reader.nextValue();
        return value == org.json.JSONObject.NULL ? JsonNullValue.INSTANCE : new JsonTreeElement(value);
    }
}
