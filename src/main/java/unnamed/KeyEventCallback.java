/*
 * A single-method callback that receives whether a key event was handled.
 */
package unnamed;

/** Told whether the framework handled a key event. */
public interface KeyEventCallback {
    void onHandled(boolean handled);
}
