/*
 * Abstract outcome: a success flag, a result value and a failure exception.
 */
package unnamed;

/** A task's outcome. */
public abstract class Task {
    public abstract boolean isSuccessful();

    public abstract Object getResult();

    public abstract Exception getException();
}
