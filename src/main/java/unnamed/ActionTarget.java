/*
 * Declares one call, trigger, which takes and returns nothing.
 */
package unnamed;

/**
 * Something a bound reference triggers.
 */
public interface ActionTarget {
    void trigger();
}
