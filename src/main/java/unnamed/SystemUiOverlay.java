/*
 * Two overlay values, top and bottom, with no data of their own.
 */
package unnamed;

/** The system overlays Flutter can show. */
public enum SystemUiOverlay {
    TOP_OVERLAYS,
    BOTTOM_OVERLAYS
}
