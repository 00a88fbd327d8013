/*
 * Has one constant, PLAIN_TEXT, the only format listed.
 */
package unnamed;

/** The clipboard formats Flutter asks for. */
public enum ClipboardFormat {
    PLAIN_TEXT
}
