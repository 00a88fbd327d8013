/*
 * Builds reply lists for native outcomes, scrubbing secrets from error text on the way.
 * redactSensitiveIpcText runs the four patterns in sequence and caps the length. wrapError applies
 * it to a FlutterError's code and message, and through sanitizePigeonErrorDetails to every string
 * inside its details. Other throwables yield only their class name and scrubbed message.
 */
package com.obvoro.client.tunnel.permissions;

import kotlin.jvm.functions.Function1;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.FailureHandler;
import kotlin.text.Regex;
import kotlin.text.MatchResult;

public final class WifiIdentityPermissionApi_gKt {
    // Secret-bearing JSON fields, key=value pairs, query parameters and URLs
    private static final List<Regex> sensitiveIpcPatterns;

    static {
        sensitiveIpcPatterns = CollectionsKt.listOf(
                new Regex("(?i)\"([^\"]*(?:access[_-]?token|refresh[_-]?token|auth[_-]?token|api[_-]?key|private[_-]?key|preshared[_-]?key|subscription[_-]?url|session[_-]?id|device[_-]?id|continuity(?:[_-]?raw[_-]?id)?|raw[_-]?stable[_-]?id|android[_-]?id|machine[_-]?(?:id|guid)|platform[_-]?uuid|user[_-]?sid|client[_-]?secret|password|cookie|secret)[^\"]*)\"\\s*:\\s*\"[^\"]*"),
                new Regex("(?i)\\b(access[_-]?token|refresh[_-]?token|auth[_-]?token|api[_-]?key|private[_-]?key|preshared[_-]?key|subscription[_-]?url|session[_-]?id|device[_-]?id|continuity(?:[_-]?raw[_-]?id)?|raw[_-]?stable[_-]?id|android[_-]?id|machine[_-]?(?:id|guid)|platform[_-]?uuid|user[_-]?sid|client[_-]?secret|password|cookie|secret|bearer)\\b\\s*[:=]\\s*[^\\s,;}]+"),
                new Regex("(?i)([?&](?:token|access_token|refresh_token|auth_token|api_key|subscription_url|session_id|device_id|secret)=)[^&#\\s]+"),
                new Regex("(?i)https?://[^\\s\"]*(?:token|subscription|sub|auth|secret|session)[^\\s\"]*"));
    }

    /**
     * Appends <redacted> after capture group 1; a group of &session_id= yields
     * &session_id=<redacted>.
     */
    public static CharSequence appendRedactedMarker(MatchResult match) {
        return match.getGroupValues().get(1) + "<redacted>";
    }

    /**
     * The original separator is discarded: a match with group 1 api_key gives api_key=<redacted>
     * whether the text used : or =.
     */
    public static CharSequence redactAssignedValue(MatchResult match) {
        return match.getGroupValues().get(1) + "=<redacted>";
    }

    /**
     * Group 1 device_id gives "device_id":"<redacted>", written without spaces.
     */
    public static CharSequence redactJsonValue(MatchResult match) {
        return "\"" + match.getGroupValues().get(1) + "\":\"<redacted>\"";
    }

    private static final String redactSensitiveIpcText(String str) {
        // Stages run on the prior stage's output and ignore case; here group 1 is the full quoted
        // key name, like refreshTokenValue, holding a listed keyword.
        String jsonRedacted = sensitiveIpcPatterns.get(0).replace(str, (Function1) new FailureHandler(24));
        // Matches a whole-word keyword, bearer included, then : or = and a value ending at
        // whitespace, a comma, a semicolon or a closing brace.
        String assignmentsRedacted = sensitiveIpcPatterns.get(1).replace(jsonRedacted, (Function1) new FailureHandler(25));
        // Only the value is replaced; it ends at the next &, # or whitespace, so following
        // parameters are kept.
        String queryRedacted = sensitiveIpcPatterns.get(2).replace(assignmentsRedacted, (Function1) new FailureHandler(26));
        // Replaces an entire http or https URL if token, sub, auth, secret or session appears
        // anywhere in it.
        String redacted = sensitiveIpcPatterns.get(3).replace(queryRedacted, "<redacted-url>");
        // Cap the length, marking the cut with an ellipsis
        if (redacted.length() > 500) {
            // An 800-character result becomes its first 500 characters plus the ellipsis.
            redacted = StringsKt.take(redacted, 500) + "…";
        }
        return redacted;
    }

    static final List<Object> wrapError(Throwable th) {
        List<Object> result;
        String redactedMessage;
        if (th instanceof FlutterError) {
            FlutterError flutterError = (FlutterError) th;
            String redactedCode = redactSensitiveIpcText(flutterError.getCode());
            String message = flutterError.getMessage();
            return CollectionsKt.listOf(redactedCode, message != null ? redactSensitiveIpcText(message) : null, sanitizePigeonErrorDetails(flutterError.getDetails()));
        }
        String rawMessage = th.getMessage();
        if (rawMessage == null || StringsKt.isBlank(rawMessage)) {
            rawMessage = null;
        }
        // Without a usable message the exception's class name stands in for it
        if (rawMessage == null || (redactedMessage = redactSensitiveIpcText(rawMessage)) == null) {
            redactedMessage = th.getClass().getSimpleName();
        }
        // Details are dropped for other throwables; e.g. SecurityException("denied") gives
        // SecurityException, denied, native_error_redacted.
        result = CollectionsKt.listOf(th.getClass().getSimpleName(), redactedMessage, "native_error_redacted");
        return result;
    }

    static final List<Object> wrapResult(Object obj) {
        // Success is a one-element list, while error replies have three elements.
        return CollectionsKt.listOf(obj);
    }

    // Redacts strings, recursing into lists and map values
    private static final Object sanitizePigeonErrorDetails(Object value) {
        if (value instanceof String) {
            return redactSensitiveIpcText((String) value);
        }
        if (value instanceof List) {
            Iterable items = (Iterable) value;
            ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
            for (Object item : items) {
                list.add(sanitizePigeonErrorDetails(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Iterable entries = ((Map) value).entrySet();
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
            // With two entries mapCapacity stays below 16, so 16 is the floor used.
            int initialCapacity = capacity < 16 ? 16 : capacity;
            Map map = new LinkedHashMap<>(initialCapacity);
            for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
                // Keys pass through unredacted; a LinkedHashMap keeps source iteration order.
                map.put(entry.getKey(), sanitizePigeonErrorDetails(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
