/*
 * Tells whether a message class is supported and gives that class's layout.
 */
package unnamed;

/** Describes the layout of message classes it supports. */
public interface MessageInfoSource {
    MessageLayout messageInfoFor(Class cls);

    boolean isSupported(Class cls);
}
