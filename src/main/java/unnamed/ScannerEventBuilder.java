/*
 * One public mutable field, read once by ScannerEvent's constructor.
 */
package unnamed;

/** The parts of a scanner event. */
public final class ScannerEventBuilder {
    public ScannerOptionsInfo options;
}
