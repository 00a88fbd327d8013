/*
 * Validates a haptic feedback type. Values 0 to 7 pass through unchanged; anything else, such as 8
 * or -2, gives -1.
 */
package unnamed;

/** The haptic feedback types Flutter sends, by index. */
public final class HapticIndex {
    private HapticIndex() {
    }

    /** The index of a feedback type 0 to 7; -1 for any other. */
    public static int ordinalOf(int feedbackType) {
        return feedbackType >= 0 && feedbackType <= 7 ? feedbackType : -1;
    }
}
