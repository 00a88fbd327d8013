/*
 * Decides once per observer class how lifecycle callbacks will reach it, and memoizes the answer.
 * resolveCallbackType first looks for a generated adapter class found by naming convention.
 * Failing that, it scans the class for annotated handler methods, and otherwise combines the
 * adapter constructors already resolved for its superclass and observer interfaces, recursing into
 * them. Results live in two static maps: versionCache holds 1 or 2 per class, and callbackCache
 * holds the adapter constructors that instantiateAdapter is later given for classes resolved to 2.
 */
package unnamed;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class ObserverInfoCache {
	public static final HashMap versionCache = new HashMap();
	public static final HashMap callbackCache = new HashMap();

	/**
	 * Reflective failures are rethrown unchecked, so callers get a RuntimeException wrapping the
	 * cause.
	 */
	public static Object instantiateAdapter(Constructor constructor, LifecycleObserver observer) {
		try {
			return constructor.newInstance(observer);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	// Returns 2 when generated adapter constructors were found for the class or its supertypes, else 1.
	public static int resolveCallbackType(Class klass) {
		HashMap versions = versionCache;
		Integer cachedVersion = (Integer) versions.get(klass);
		if (cachedVersion != null) return cachedVersion;

		int type = 1;
		// Classes with no canonical name, such as anonymous or local classes, skip every lookup
		// and resolve to 1.
		if (klass.getCanonicalName() != null) {
			List infos = null;
			AccessibleObject adapterConstructor;
			try {
				Package pkg = klass.getPackage();
				String klassCanonicalName = klass.getCanonicalName();
				String pkgName = pkg != null ? pkg.getName() : "";
				if (pkgName.length() != 0) {
					klassCanonicalName = klassCanonicalName.substring(pkgName.length() + 1);
				}
				// Nested names are flattened: for pkg.Outer.Inner the lookup is
				// pkg.Outer_Inner_LifecycleAdapter, and a class in the default package uses the
				// bare adapter name.
				String adapterName = StringsKt.replace(klassCanonicalName, ".", "_", false).concat("_LifecycleAdapter");
				adapterConstructor = Class.forName(pkgName.length() != 0 ? pkgName + "." + adapterName : adapterName)
						.getDeclaredConstructor(klass);
				if (!adapterConstructor.isAccessible()) {
					adapterConstructor.setAccessible(true);
				}
			} catch (ClassNotFoundException e) {
				// A missing adapter class is the normal fallback case, while an adapter that lacks
				// a constructor taking klass is treated as an error.
				adapterConstructor = null;
			} catch (NoSuchMethodException e2) {
				throw new RuntimeException(e2);
			}
			HashMap callbacks = callbackCache;
			if (adapterConstructor != null) {
				callbacks.put(klass, CollectionsKt.listOf(adapterConstructor));
				type = 2;
			} else {
				CallbackInfoRegistry registry = CallbackInfoRegistry.INSTANCE;
				HashMap hasLifecycleMethodsCache = registry.hasLifecycleMethodsCache;
				Boolean cachedHasMethods = (Boolean) hasLifecycleMethodsCache.get(klass);
				boolean hasLifecycleMethods;
				if (cachedHasMethods == null) {
					Method[] declaredMethods;
					try {
						declaredMethods = klass.getDeclaredMethods();
					} catch (NoClassDefFoundError e) {
						throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.",
								e);
					}
					hasLifecycleMethods = false;
					for (Method method : declaredMethods) {
						if (method.getAnnotation(LifecycleEventHandler.class) != null) {
							registry.createInfo(klass, declaredMethods);
							hasLifecycleMethods = true;
							break;
						}
					}
					if (!hasLifecycleMethods) {
						// Only the negative answer is cached at this point; the positive path goes
						// through createInfo.
						hasLifecycleMethodsCache.put(klass, Boolean.FALSE);
					}
				} else {
					hasLifecycleMethods = cachedHasMethods;
				}
				// Annotated handler methods on the class itself make it resolve to 1; otherwise
				// its supertypes decide.
				if (!hasLifecycleMethods) {
					Class superclass = klass.getSuperclass();
					if (superclass != null && LifecycleObserver.class.isAssignableFrom(superclass)) {
						if (resolveCallbackType(superclass) == 1) {
							versions.put(klass, type);
							return type;
						}
						// A supertype that resolved to 2 has a list in callbackCache, because type
						// 2 is set only right after such a put.
						infos = new ArrayList((Collection) callbacks.get(superclass));
					}
					for (Class iface : klass.getInterfaces()) {
						if (iface != null && LifecycleObserver.class.isAssignableFrom(iface)) {
							if (resolveCallbackType(iface) == 1) {
								versions.put(klass, type);
								return type;
							}
							if (infos == null) infos = new ArrayList();
							infos.addAll((Collection) callbacks.get(iface));
						}
					}
					// infos stays null when no supertype is an observer, so such a class also
					// resolves to 1.
					if (infos != null) {
						callbacks.put(klass, infos);
						type = 2;
					}
				}
			}
		}
		versions.put(klass, type);
		return type;
	}
}
