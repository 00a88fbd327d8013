/*
 * Turns timestamp text into a Long of epoch milliseconds by trying four fixed patterns in order,
 * each parsed strictly in UTC with the US locale. parseDate returns null for any failure.
 * parseMillis walks the patterns lazily through TimestampStep, stops at the first non-null result,
 * and hands it to DateMillisReference; a null return means no pattern matched.
 */
package com.obvoro.client.tunnel;

import kotlin.sequences.SequencesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.TimestampStep;

public final class IsoTimestampParser {
    public static final IsoTimestampParser INSTANCE;
    private static final List<String> patterns;

    static {
        IsoTimestampParser instance = new IsoTimestampParser();
        INSTANCE = instance;
        // Order matters: fractional-second forms come before whole-second ones, and literal-Z
        // forms come before offset (X) forms. The first pattern that parses wins.
        patterns = CollectionsKt.listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX");
    }

    private IsoTimestampParser() {
    }

    /** Parses the text with a single pattern; returns null when it does not match. */
    public static Date parseWithPattern(String text, String pattern) {
        return parseDate(text, pattern);
    }

    private static final Date parseDate(String text, String pattern) {
        pattern.getClass();
        Object parsed;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // A quoted 'Z' is only a literal and carries no zone, so UTC must be set here; the X
            // patterns take the offset from the text instead.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            parsed = format.parse(text);
        } catch (Throwable error) {
            // Any throwable, including a ParseException or a bad pattern, turns into a null
            // result.
            parsed = new kotlin.Result.Failure(error);
        }

        Object result;
        if (parsed instanceof kotlin.Result.Failure) {
            result = null;
        } else {
            result = parsed;
        }

        return (Date) result;
    }

    public final Long parseMillis(String s) {
        s.getClass();
        Sequence sequence = SequencesKt.mapNotNull(CollectionsKt.asSequence(patterns), (Function1) new TimestampStep(s));
        Function1 extractor = DateMillisReference.INSTANCE;
        extractor.getClass();

        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return null;
        } else {
            Object millis = extractor.invoke(iterator.next());
            return (Long) millis;
        }
    }
}
