/*
 * Reads values that may be a Result.Failure: any other value counts as success, and the failure's
 * exception is pulled out when there is one.
 */
package unnamed;

import kotlin.Result;

/**
 * Kotlin's Result as Java code holds it: statics reading a value that may be a Result.Failure, and
 * a boxed result (what Result.box-impl makes) for callbacks that take a Result.
 */
public final class ResultKt {
    public final Object value;

    public ResultKt(Object value) {
        this.value = value;
    }

    public boolean isSuccess() {
        // Anything but a Result.Failure counts as success, null included.
        return !(value instanceof Result.Failure);
    }

    public Throwable exceptionOrNull() {
        return exceptionOrNull(value);
    }

    public static Throwable exceptionOrNull(Object result) {
        // Gives the failure's exception, or null for any other value, so a plain "ok" gives null.
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    public static Throwable exceptionOf(Object result) {
        // Same answer as exceptionOrNull for every input.
        return exceptionOrNull(result);
    }
}
