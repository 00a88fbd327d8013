package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

/**
 * Kotlin's Regex under the names its Java callers use.
 */
public final class InstallLogger {
    private final Regex regex;

    public InstallLogger(String pattern) {
        this.regex = new Regex(pattern);
    }

    /** Whether the whole input matches. */
    public boolean a(CharSequence input) {
        return regex.matches(input);
    }

    public boolean matches(CharSequence input) {
        return regex.matches(input);
    }

    public String replaceEach(CharSequence input, Function1 transform) {
        return regex.replace(input, transform);
    }

    public String replaceAll(CharSequence input, String replacement) {
        return regex.replace(input, replacement);
    }
}
