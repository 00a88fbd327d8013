/*
 * A base wrapper that holds one parsed JSON value as an untyped object.
 */
package unnamed;

/** A parsed JSON value. */
public class JsonTreeElement {
    public final Object value;

    public JsonTreeElement(Object value) {
        this.value = value;
    }
}
