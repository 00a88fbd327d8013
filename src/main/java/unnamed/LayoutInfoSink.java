/*
 * A consumer callback invoked with each new window layout object.
 */
package unnamed;

/** Receives window layout changes. */
public interface LayoutInfoSink {
    void accept(Object layoutInfo);
}
