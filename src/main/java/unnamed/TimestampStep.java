/*
 * A Function1 that keeps one timestamp text and, for each pattern it is given, parses that text
 * with that pattern through IsoTimestampParser, returning the parser's Date.
 */
package unnamed;

import java.util.Date;

import com.obvoro.client.tunnel.IsoTimestampParser;

import kotlin.jvm.functions.Function1;

/** The lambda that parses the captured text with one pattern, giving null when it doesn't match. */
public final class TimestampStep implements Function1<String, Date> {
    private final String text;

    public TimestampStep(String text) {
        this.text = text;
    }

    @Override
    public Date invoke(String pattern) {
        return IsoTimestampParser.parseWithPattern(text, pattern);
    }
}
