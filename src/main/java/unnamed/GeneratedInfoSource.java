/*
 * A singleton MessageInfoSource that supports no class. isSupported always returns false, and
 * messageInfoFor always throws with the class name, so callers must check isSupported first.
 */
package unnamed;

/** The generated-message info source; no generated messages exist here. */
public final class GeneratedInfoSource implements MessageInfoSource {
    public static final GeneratedInfoSource INSTANCE = new GeneratedInfoSource();

    private GeneratedInfoSource() {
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
