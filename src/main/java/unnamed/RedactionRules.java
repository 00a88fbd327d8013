/*
 * Holds four case-insensitive patterns for text that may carry secrets; code that uses the list
 * does the replacing.
 */
package unnamed;

import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import java.util.List;

/** The Pigeon error redaction patterns: JSON fields, assignments, query values, URLs. */
public final class RedactionRules {
    /**
     * First: a quoted JSON key holding a sensitive word, then colon and the string value up to its
     * closing quote; group 1 is the key, so "api_key": "abc" matches through abc. Second: a
     * whole-word name, bearer included, then : or = and a value ending at whitespace, comma,
     * semicolon or }. Third: ? or & with a known parameter and =, kept as group 1, then the value
     * up to &, # or whitespace. Fourth: a whole http(s) URL containing token, sub, auth, secret or
     * session.
     */
    public static final List<Regex> patterns = CollectionsKt.listOf(
            new Regex("(?i)\"([^\"]*(?:access[_-]?token|refresh[_-]?token|auth[_-]?token|api[_-]?key|private[_-]?key|preshared[_-]?key|subscription[_-]?url|session[_-]?id|device[_-]?id|continuity(?:[_-]?raw[_-]?id)?|raw[_-]?stable[_-]?id|android[_-]?id|machine[_-]?(?:id|guid)|platform[_-]?uuid|user[_-]?sid|client[_-]?secret|password|cookie|secret)[^\"]*)\"\\s*:\\s*\"[^\"]*"),
            new Regex("(?i)\\b(access[_-]?token|refresh[_-]?token|auth[_-]?token|api[_-]?key|private[_-]?key|preshared[_-]?key|subscription[_-]?url|session[_-]?id|device[_-]?id|continuity(?:[_-]?raw[_-]?id)?|raw[_-]?stable[_-]?id|android[_-]?id|machine[_-]?(?:id|guid)|platform[_-]?uuid|user[_-]?sid|client[_-]?secret|password|cookie|secret|bearer)\\b\\s*[:=]\\s*[^\\s,;}]+"),
            new Regex("(?i)([?&](?:token|access_token|refresh_token|auth_token|api_key|subscription_url|session_id|device_id|secret)=)[^&#\\s]+"),
            new Regex("(?i)https?://[^\\s\"]*(?:token|subscription|sub|auth|secret|session)[^\\s\"]*"));

    private RedactionRules() {
    }
}
