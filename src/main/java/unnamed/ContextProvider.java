/*
 * Returns the context as an untyped Object, which callers must cast.
 */
package unnamed;

/** Supplies a Context. */
public interface ContextProvider {
    Object get();
}
