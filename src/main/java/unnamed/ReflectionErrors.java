package unnamed;

/** Reflection failure reporting. */
public final class ReflectionErrors {
}
