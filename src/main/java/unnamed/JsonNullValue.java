/*
 * A singleton tree element that wraps org.json's JSONObject.NULL sentinel as its value.
 */
package unnamed;

/** The JSON null. */
public final class JsonNullValue extends JsonTreeElement {
    public static final JsonNullValue INSTANCE = new JsonNullValue();

    private JsonNullValue() {
        super(org.json.JSONObject.NULL);
    }
}
