/*
 * A callback that is passed the reply object for a key event.
 */
package unnamed;

/** Told of a key event's JSON answer. */
public interface KeyListener {
    void onKeyEvent(Object reply);
}
