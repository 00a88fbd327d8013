/*
 * Stateless helpers for the AmneziaWG backend. They turn the runtime's key=value config into byte
 * and handshake metrics, split CIDR text into an address and a prefix, and decide from allowed IPs
 * whether neither default route is present.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.MetricsLogger;

public final class AndroidAmneziaBackendKt {
    /**
     * Reads the runtime config line by line; rx_bytes and tx_bytes are summed over every
     * occurrence, while the handshake seconds and nanoseconds keep the last value seen. A value
     * that does not parse counts as 0.
     */
    public static final AwgRuntimeMetrics parseAwgRuntimeMetrics(String raw) {
        long bytesIn = 0L;
        long bytesOut = 0L;
        long lastHandshakeSec = 0L;
        long lastHandshakeNsec = 0L;
        Iterator<String> iterator = StringsKt.lineSequence(raw).iterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("rx_bytes=")) {
                // substringAfter falls back to the whole line, but the matched prefix already
                // guarantees an '='.
                Long parsedValue = StringsKt.toLongOrNull(StringsKt.substringAfter(line, '=', line));
                bytesIn += parsedValue != null ? parsedValue.longValue() : 0L;
            } else if (line.startsWith("tx_bytes=")) {
                Long parsedValue2 = StringsKt.toLongOrNull(StringsKt.substringAfter(line, '=', line));
                bytesOut += parsedValue2 != null ? parsedValue2.longValue() : 0L;
            } else if (line.startsWith("last_handshake_time_sec=")) {
                Long parsedValue3 = StringsKt.toLongOrNull(StringsKt.substringAfter(line, '=', line));
                lastHandshakeSec = parsedValue3 != null ? parsedValue3.longValue() : 0L;
            } else if (line.startsWith("last_handshake_time_nsec=")) {
                Long parsedValue4 = StringsKt.toLongOrNull(StringsKt.substringAfter(line, '=', line));
                lastHandshakeNsec = parsedValue4 != null ? parsedValue4.longValue() : 0L;
            }
        }
        // Handshake ms is sec*1000 plus nsec/1000000, e.g. sec 12 and nsec 345678901 give 12345; a
        // sec of 0 or less, including a missing line, yields null.
        return new AwgRuntimeMetrics(bytesIn, bytesOut, lastHandshakeSec > 0 ? Long.valueOf((lastHandshakeSec * 1000) + (lastHandshakeNsec / 1_000_000)) : null);
    }

    static final Pair parseCidr(String value) {
        String[] parts = (String[]) StringsKt.split(StringsKt.trim(value).toString(), new String[]{"/"}, false, 0).toArray(new String[0]);
        if (parts.length != 2) {
            MetricsLogger.log("Invalid CIDR '" + value + "' in AmneziaWG runtime bundle");
            return null;
        }
        Integer prefix = StringsKt.toIntOrNull(StringsKt.trim(parts[1]).toString());
        if (prefix == null) {
            MetricsLogger.log("Invalid CIDR prefix '" + value + "' in AmneziaWG runtime bundle");
            return null;
        }
        return new Pair(StringsKt.trim(parts[0]).toString(), prefix);
    }

    public static final AllowedFamilyBypassPolicy resolveAllowedFamilyBypassPolicy(List<String> allowedIps) {
        List<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allowedIps, 10));
        for (String allowedIp : allowedIps) {
            trimmed.add(StringsKt.trim(allowedIp).toString());
        }
        List<String> allowed = new ArrayList<>();
        for (String entry : trimmed) {
            if (entry.length() > 0) {
                allowed.add(entry);
            }
        }
        if (allowed.isEmpty()) {
            return new AllowedFamilyBypassPolicy(false, false);
        }
        // allowed is non-empty here, so this starts true and is cleared if the exact-string scan
        // finds no match.
        boolean allowsIpv4Default = !allowed.isEmpty();
        boolean bypass = false;
        if (allowsIpv4Default) {
            Iterator<String> it = allowed.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (Intrinsics.areEqual(it.next(), "0.0.0.0/0")) {
                        break;
                    }
                } else {
                    allowsIpv4Default = false;
                    break;
                }
            }
        }
        boolean allowsIpv6Default = !allowed.isEmpty();
        if (allowsIpv6Default) {
            Iterator<String> it = allowed.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (Intrinsics.areEqual(it.next(), "::/0")) {
                        break;
                    }
                } else {
                    allowsIpv6Default = false;
                    break;
                }
            }
        }
        if (!allowsIpv4Default && !allowsIpv6Default) {
            bypass = true;
        }
        // The same value is used for both families.
        return new AllowedFamilyBypassPolicy(bypass, bypass);
    }
}
