/*
 * Prepares replies and errors for the tunnel channel, redacting sensitive text before it leaves
 * the host. wrapResult packs a value into a one-element list, with Unit sent as null; wrapError
 * packs a throwable into a three-element list of code, message and details. Error details are
 * sanitized recursively, and a shared codec is created on first use.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MessageCodec;
import unnamed.IndexedSupplier;

public final class TunnelApi_gKt {
    private static final Lazy lazyTunnelApiCodec = LazyKt.lazy(new IndexedSupplier(13));

    public static final Object normalizeReplyResult(Object value) {
        return Intrinsics.areEqual(value, Unit.INSTANCE) ? null : value;
    }

    /**
     * Only strings are redacted; lists and maps are rebuilt with each element or map value
     * sanitized in turn, while map keys and other values stay as they are.
     */
    private static final Object sanitizePigeonErrorDetails(Object value) {
        if (value instanceof String) {
            return HostDiagnosticsKt.redactSensitiveText((String) value);
        }
        if (value instanceof List) {
            Iterable iterable = (Iterable) value;
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(sanitizePigeonErrorDetails(it.next()));
            }
            return arrayList;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Iterable<Map.Entry> iterable2 = ((Map) value).entrySet();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        if (capacity < 16) {
            capacity = 16;
        }
        // A LinkedHashMap with at least 16 slots keeps the original entry order.
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (Map.Entry entry : iterable2) {
            linkedHashMap.put(entry.getKey(), sanitizePigeonErrorDetails(entry.getValue()));
        }
        return linkedHashMap;
    }

    public static final List<Object> wrapResult(Object value) {
        return CollectionsKt.listOf(normalizeReplyResult(value));
    }

    public static final List<Object> wrapError(Throwable error) {
        // A FlutterError keeps its own code; only its message and details are redacted.
        if (error instanceof FlutterError) {
            FlutterError flutterError = (FlutterError) error;
            String code = flutterError.getCode();
            String message = flutterError.getMessage();
            return CollectionsKt.listOf(
                    code,
                    message != null ? HostDiagnosticsKt.redactSensitiveText(message) : null,
                    sanitizePigeonErrorDetails(flutterError.getDetails()));
        }
        String message2 = error.getMessage();
        String strRedactSensitiveText = null;
        if (message2 != null && !StringsKt.isBlank(message2)) {
            strRedactSensitiveText = HostDiagnosticsKt.redactSensitiveText(message2);
        }
        // A null or blank message falls back to the class's simple name, so the message slot is
        // never null.
        if (strRedactSensitiveText == null) {
            strRedactSensitiveText = error.getClass().getSimpleName();
        }
        Throwable cause = error.getCause();
        String causeMessage = cause != null ? cause.getMessage() : null;
        // A blank cause message counts as absent, leaving only the cause's class in the summary.
        if (causeMessage != null && StringsKt.isBlank(causeMessage)) {
            causeMessage = null;
        }
        String redactedCauseMessage =
                causeMessage != null ? HostDiagnosticsKt.redactSensitiveText(causeMessage) : null;
        // Example: an IOException "read x" caused by a SocketException "reset" gives
        // "IOException", the redacted "read x", and "Cause: SocketException: " plus the redacted
        // "reset"; with no cause the third item is "Cause: none".
        return CollectionsKt.listOf(
                error.getClass().getSimpleName(),
                strRedactSensitiveText,
                cause != null
                        ? CollectionsKt.joinToString(
                                CollectionsKt.listOfNotNull("Cause: " + cause.getClass().getSimpleName(),
                                                redactedCauseMessage),
                                ": ", "", "", -1, "...", null)
                        : "Cause: none");
    }

    /**
     * Returns a new codec on each call, unlike getTunnelApiCodec, which hands out one lazily
     * created instance shared by all callers.
     */
    public static final TunnelApiPigeonCodec createTunnelApiCodec() {
        return new TunnelApiPigeonCodec();
    }

    static final MessageCodec getTunnelApiCodec() {
        return (MessageCodec) lazyTunnelApiCodec.getValue();
    }
}
