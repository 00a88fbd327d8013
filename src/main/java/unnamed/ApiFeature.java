/*
 * Holds one immutable name for an optional platform API feature.
 */
package unnamed;

/** An optional feature of a platform API. */
public final class ApiFeature {
    public final String name;

    public ApiFeature(String name) {
        this.name = name;
    }
}
