/*
 * Holds a resource and, on construction, calls prepare and then activate on it, in that order.
 */
package unnamed;

public final class ResourceHolder {
    public final ManagedResource resource;

    public ResourceHolder(ManagedResource resource) {
        this.resource = resource;
        resource.prepare();
        resource.activate();
    }
}
