/*
 * Single-method callback that takes one untyped value and returns nothing.
 */
package unnamed;

/** Handles one value. */
public interface ValueHandler {
    void invoke(Object value);
}
