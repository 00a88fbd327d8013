/*
 * Holds the fixed sets of allowed pause durations and pause reasons, and builds a normalised
 * "reason|host" key from a reason and an optional host. historyKey checks the reason first. It
 * then reduces the host to a lowercase ASCII domain name, checks its labels one by one, and throws
 * IllegalArgumentException on any failure.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import java.net.IDN;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import unnamed.ResultKt;

public final class PausePolicy {
    public static final PausePolicy INSTANCE = new PausePolicy();
    private static final Set<Long> durations = SetsKt.setOf(5L, 15L, 60L);
    private static final Set<String> reasons = SetsKt.setOf("manual", "compatibility", "captive_portal", "local_network");

    private PausePolicy() {
    }

    public final Set<Long> getDurations() {
        return durations;
    }

    public final Set<String> getReasons() {
        return reasons;
    }

    /**
     * Returns "reason|host". The host is trimmed, lowercased, converted with IDN to ASCII and
     * stripped of one trailing dot. For example, ("manual", " Example.COM. ") gives
     * "manual|example.com". A reason outside reasons, or an invalid host, throws
     * IllegalArgumentException.
     */
    public final String historyKey(String reason, String host) {
        Throwable error;
        if (!reasons.contains(reason)) {
            throw new IllegalArgumentException("pause_reason_invalid");
        }
        String trimmed = host != null ? StringsKt.trim(host).toString() : null;
        // A null, empty or all-whitespace host gives null here, and the method then returns just
        // the reason followed by '|'. Locale.ROOT keeps lowercasing the same under every device
        // locale.
        String lowered = (trimmed == null || trimmed.length() <= 0) ? null : trimmed.toLowerCase(Locale.ROOT);
        if (lowered != null) {
            Object ascii = null;
            // Hosts over 253 characters or containing '/' or ':' skip conversion; ascii stays null,
            // so they end as invalid.
            if (lowered.length() > 253 || StringsKt.contains(lowered, '/', false) || StringsKt.contains(lowered, ':', false)) {
                error = null;
            } else {
                try {
                    // IDN.toASCII throws for input it cannot convert; the exception is kept as a
                    // failed Result, so error becomes non-null and the host is rejected below.
                    ascii = IDN.toASCII(lowered);
                } catch (Throwable th) {
                    ascii = new kotlin.Result.Failure(th);
                }
                error = ResultKt.exceptionOf(ascii);
            }
            if (error == null && ascii != null) {
                // Only one trailing dot is removed: "a.com.." becomes "a.com.", whose split below
                // yields an empty last label and is rejected.
                String asciiHost = StringsKt.removeSuffix((String) ascii, ".");
                // The whole name must be 1 to 253 characters once the dot is removed.
                if (asciiHost.length() >= 1 && asciiHost.length() < 254) {
                    // Empty labels are kept, so "a..b" splits into "a", "" and "b" and fails the
                    // length check.
                    List labels = StringsKt.split(asciiHost, new char[]{'.'}, false, 0);
                    if (labels.isEmpty()) {
                        return reason + '|' + asciiHost;
                    }
                    Iterator it = labels.iterator();
                    while (it.hasNext()) {
                        String label = (String) it.next();
                        // Each label must be 1 to 63 characters.
                        if (label.length() < 1 || label.length() >= 64) {
                            throw new IllegalArgumentException("pause_host_invalid");
                        }
                        if (label.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        // Labels may not begin or end with a hyphen, so "-a.com" is rejected.
                        if (label.charAt(0) == '-') {
                            throw new IllegalArgumentException("pause_host_invalid");
                        }
                        if (label.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        if (label.charAt(label.length() - 1) == '-') {
                            throw new IllegalArgumentException("pause_host_invalid");
                        }
                        int length = label.length();
                        for (int i = 0; i < length; i++) {
                            char c = label.charAt(i);
                            // Only lowercase ASCII letters, digits and hyphens pass, so
                            // "my_host.com" is rejected; non-ASCII labels arrive here already
                            // converted to ASCII by IDN.
                            if (!('a' <= c && c <= 'z') && !('0' <= c && c <= '9') && c != '-') {
                                throw new IllegalArgumentException("pause_host_invalid");
                            }
                        }
                    }
                    return reason + '|' + asciiHost;
                }
                throw new IllegalArgumentException("pause_host_invalid");
            }
            throw new IllegalArgumentException("pause_host_invalid");
        }
        return reason + '|';
    }
}
