/*
 * Holds the accepted formats as one int, fixed at construction.
 */
package unnamed;

/** The code-scanner options: the barcode formats to accept. */
public final class ScannerOptionsInfo {
    public final int formats;

    public ScannerOptionsInfo(int formats) {
        this.formats = formats;
    }
}
