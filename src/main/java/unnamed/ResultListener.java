/*
 * One method that takes a single value as Object.
 */
package unnamed;

/** Takes one value. */
public interface ResultListener {
    void accept(Object value);
}
