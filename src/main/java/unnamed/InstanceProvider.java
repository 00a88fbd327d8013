/*
 * An untyped supplier that callers query lazily through get.
 */
package unnamed;

/** Supplies an instance on demand. */
public interface InstanceProvider {
    Object get();
}
