/*
 * A single shared registry that scans a class's given methods for the LifecycleEventHandler
 * annotation and caches the findings per class in two maps.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Finds and caches an observer class's lifecycle-event methods. */
public final class CallbackInfoRegistry {
    public static final CallbackInfoRegistry INSTANCE = new CallbackInfoRegistry();
    public final HashMap hasLifecycleMethodsCache = new HashMap();
    public final HashMap callbackMap = new HashMap();

    /**
     * Each call rescans and overwrites both entries for type; a class without annotated methods
     * gets an empty list and false.
     */
    public List<Method> createInfo(Class type, Method[] declaredMethods) {
        List<Method> handlers = new ArrayList<>();
        for (Method method : declaredMethods) {
            if (method.getAnnotation(LifecycleEventHandler.class) != null) {
                handlers.add(method);
            }
        }
        callbackMap.put(type, handlers);
        hasLifecycleMethodsCache.put(type, !handlers.isEmpty());
        return handlers;
    }
}
