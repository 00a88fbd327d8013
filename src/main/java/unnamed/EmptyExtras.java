/*
 * A stateless singleton. The private constructor keeps INSTANCE as the only instance.
 */
package unnamed;

/** No creation extras. */
public final class EmptyExtras {
    public static final EmptyExtras INSTANCE = new EmptyExtras();

    private EmptyExtras() {
    }
}
