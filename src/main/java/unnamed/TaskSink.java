/*
 * Factory interface: each call returns an instance, untyped.
 */
package unnamed;

/** Creates an instance for a type adapter. */
public interface TaskSink {
    Object createInstance();
}
