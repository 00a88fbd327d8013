package com.obvoro.client.tunnel;

import java.net.IDN;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import unnamed.IdGenerator;
import unnamed.ResultKt;
import unnamed.SetFactory;
import unnamed.StringOps;

/**
 * Fixed pause durations and reasons, and the history key built from a reason and an optional host.
 */
public final class PausePolicy {
    public static final PausePolicy INSTANCE = new PausePolicy();
    private static final Set<Long> durations = SetFactory.of(new Long[]{5L, 15L, 60L});
    private static final Set<String> reasons = SetFactory.of(new String[]{"manual", "compatibility", "captive_portal", "local_network"});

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
     * "manual|example.com". A reason outside reasons, or an invalid host, calls IdGenerator.fail
     * and returns null.
     */
    public final String historyKey(String reason, String host) {
        Throwable error;
        if (!reasons.contains(reason)) {
            IdGenerator.fail("pause_reason_invalid");
            return null;
        }
        String charSequenceY = host != null ? StringOps.trim(host).toString() : null;
        String lowerCase = (charSequenceY == null || charSequenceY.length() <= 0) ? null : charSequenceY.toLowerCase(Locale.ROOT);
        if (lowerCase != null) {
            Object objB = null;
            // Hosts over 253 characters or containing '/' or ':' skip conversion; objB stays null,
            // so they end as invalid.
            if (lowerCase.length() > 253 || StringOps.contains(lowerCase, '/') || StringOps.contains(lowerCase, ':')) {
                error = null;
            } else {
                try {
                    objB = IDN.toASCII(lowerCase);
                } catch (Throwable th) {
                    objB = new kotlin.Result.Failure(th);
                }
                error = ResultKt.exceptionOf(objB);
            }
            if (error == null && objB != null) {
                String lowerCase2 = StringOps.removeSuffix((String) objB, ".");
                if (lowerCase2.length() >= 1 && lowerCase2.length() < 254) {
                    List listT = StringOps.split(lowerCase2, new char[]{'.'}, 6);
                    if (listT.isEmpty()) {
                        return reason + '|' + lowerCase2;
                    }
                    Iterator it = listT.iterator();
                    while (it.hasNext()) {
                        String str = (String) it.next();
                        // Each label must be 1 to 63 characters, must not start or end with '-',
                        // and may use only a-z, 0-9 and '-'. An empty label, as in "a..b", fails
                        // here.
                        if (str.length() < 1 || str.length() >= 64) {
                            IdGenerator.fail("pause_host_invalid");
                            return null;
                        }
                        if (str.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        if (str.charAt(0) == '-') {
                            IdGenerator.fail("pause_host_invalid");
                            return null;
                        }
                        if (str.length() == 0) {
                            throw new NoSuchElementException("Char sequence is empty.");
                        }
                        if (str.charAt(str.length() - 1) == '-') {
                            IdGenerator.fail("pause_host_invalid");
                            return null;
                        }
                        int length = str.length();
                        for (int i = 0; i < length; i++) {
                            char cC = str.charAt(i);
                            // '{' follows 'z' and ':' follows '9', so these are the inclusive
                            // ranges a-z and 0-9.
                            if (!('a' <= cC && cC < '{') && !('0' <= cC && cC < ':') && cC != '-') {
                                IdGenerator.fail("pause_host_invalid");
                                return null;
                            }
                        }
                    }
                    return reason + '|' + lowerCase2;
                }
                IdGenerator.fail("pause_host_invalid");
                return null;
            }
            IdGenerator.fail("pause_host_invalid");
            return null;
        }
        // A null or blank host gives a key with an empty host part, such as "manual|".
        return reason + '|';
    }
}
