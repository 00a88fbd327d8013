/*
 * A MessageInfoSource that reports every class as unsupported and throws if asked for a layout
 * anyway, so callers must check isSupported before calling messageInfoFor.
 */
package unnamed;

/** A message-info source that supports no class; the composite falls through it. */
public final class SimpleInfoSource implements MessageInfoSource {
    private final int kind;

    public SimpleInfoSource(int kind) {
        this.kind = kind;
    }

    @Override
    public MessageLayout messageInfoFor(Class cls) {
        throw new UnsupportedOperationException("No message info for " + cls.getName());
    }

    @Override
    public boolean isSupported(Class cls) {
        return false;
    }
}
