/*
 * Trims whitespace from a host name and returns null for null, blank, "unknown" or "localhost"
 * input, ignoring case; otherwise returns the trimmed name.
 */
package unnamed;

import kotlin.text.StringsKt;

public abstract class HostNameSanitizer {
    public static final String sanitizeHost(String host) {
        String str1;
        if (host != null) {
            str1 = StringsKt.trim(host).toString();
        } else {
            str1 = null;
        }

        if (str1 == null || str1.length() <= 0 || str1.equalsIgnoreCase("unknown") || str1.equalsIgnoreCase("localhost")) {
            return null;
        }
        return str1;
    }
}
