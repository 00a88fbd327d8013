/*
 * One callback that receives each new value as an untyped Object.
 */
package unnamed;

/** Observes a changing value. */
public interface ChangeObserver {
    void onChanged(Object value);
}
