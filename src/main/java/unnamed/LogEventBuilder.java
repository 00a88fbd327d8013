/*
 * A mutable holder of a library type and a scanner event; both start as null.
 */
package unnamed;

/** The parts of a scanner log event. */
public final class LogEventBuilder {
    public LibraryType libraryType;
    public ScannerEvent scannerEvent;
}
