/*
 * Callback interface given one untyped value per invocation.
 */
package unnamed;

/** Listens for one value. */
public interface ValueListener {
    void invoke(Object value);
}
