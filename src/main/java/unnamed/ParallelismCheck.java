/*
 * Rejects parallelism levels below 1, reporting the given value through
 * MessageDescriptors.withInt.
 */
package unnamed;

public abstract class ParallelismCheck {
    public static final void checkPositiveParallelism(int i) {
        if (i >= 1) {
            return;
        }
        throw new IllegalArgumentException(MessageDescriptors.withInt(i, "Expected positive parallelism level, but got "));
    }
}
