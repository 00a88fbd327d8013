/*
 * A singleton: the private constructor leaves INSTANCE, made at class load, as the only object.
 */
package unnamed;

/** The catalog of message schemas. */
public final class SchemaCatalog {
    public static final SchemaCatalog INSTANCE = new SchemaCatalog();

    private SchemaCatalog() {
    }
}
