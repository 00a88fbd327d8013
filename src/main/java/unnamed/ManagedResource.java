/*
 * Two no-argument hooks with no results, so failure can only be signalled by an unchecked
 * exception.
 */
package unnamed;

/** A resource that is prepared, then activated, when its holder is made. */
public interface ManagedResource {
    void prepare();

    void activate();
}
