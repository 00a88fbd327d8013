/*
 * Declares the one call that routes a back press.
 */
package unnamed;

/** Sends a back press to its callbacks, or finishes the activity. */
public interface BackDispatcher {
    void onBackPressed();
}
