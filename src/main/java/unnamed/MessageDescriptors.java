/*
 * Both methods append the number's decimal text to the prefix, so withInt(7, "id=") and concat(7,
 * "id=") both give "id=7".
 */
package unnamed;

/** Message texts built from a prefix and a number. */
public final class MessageDescriptors {
    private MessageDescriptors() {
    }

    public static String withInt(int value, String prefix) {
        return prefix + value;
    }

    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}
