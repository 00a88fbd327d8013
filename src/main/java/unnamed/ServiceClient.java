/*
 * Hands out the bound remote service as a plain Object.
 */
package unnamed;

/** A client bound to a remote service. */
public interface ServiceClient {
    Object getService();
}
