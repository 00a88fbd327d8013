/*
 * Exposes the BackDispatcher that back presses are sent through.
 */
package unnamed;

/** An activity with a back-press dispatcher. */
public interface BackDispatcherOwner {
    BackDispatcher getOnBackPressedDispatcher();
}
