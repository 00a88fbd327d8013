/*
 * Exposes a scope's context as a ContextMap for lookups.
 */
package unnamed;

/** A coroutine scope: what its context holds. */
public interface ScopeHolder {
    ContextMap context();
}
