/*
 * Builds readable constructor text for error messages: the declaring class's full name, then the
 * parameters' simple names in brackets.
 */
package unnamed;

import java.lang.reflect.Constructor;

/** Describes reflected members for error messages. */
public final class ReflectionHelper {
    public static final ReflectionErrors reflectionErrors = new ReflectionErrors();

    private ReflectionHelper() {
    }

    public static String describe(Constructor<?> constructor) {
        StringBuilder out = new StringBuilder(constructor.getDeclaringClass().getName()).append('(');
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // The separator goes before every type but the first, so (int, String) gives a.B(int,
            // String); no parameters give a.B().
            out.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
        }
        return out.append(')').toString();
    }
}
