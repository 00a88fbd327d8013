/*
 * Keeps a reflective remove method together with its target and listener, so unregister can later
 * call target.remove(listener). Failures surface as ReflectiveOperationException; for example, an
 * exception thrown by the remover arrives wrapped in InvocationTargetException.
 */
package unnamed;

import java.lang.reflect.Method;

/** A registered listener and the method that removes it. */
public final class ListenerRegistration {
    private final Method remove;
    private final Object target;
    private final Object listener;

    public ListenerRegistration(Method remove, Object target, Object listener) {
        this.remove = remove;
        this.target = target;
        this.listener = listener;
    }

    public void unregister() throws ReflectiveOperationException {
        remove.invoke(target, listener);
    }
}
