/*
 * Copies the options out of the builder once, so a later change to the builder's field doesn't
 * reach the event.
 */
package unnamed;

/** A scanner event. */
public final class ScannerEvent {
    public final ScannerOptionsInfo options;

    public ScannerEvent(ScannerEventBuilder builder) {
        this.options = builder.options;
    }
}
