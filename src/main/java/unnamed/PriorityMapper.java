/*
 * forValue accepts 0, 1 and 2 and returns the same number boxed; anything else, such as 3 or -1,
 * throws.
 */
package unnamed;

/** Maps a stored priority number to its value. */
public final class PriorityMapper {
    private PriorityMapper() {
    }

    public static Integer forValue(int value) {
        if (value < 0 || value > 2) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return value;
    }
}
