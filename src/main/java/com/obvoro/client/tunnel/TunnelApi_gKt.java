package com.obvoro.client.tunnel;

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
import unnamed.FileUtils;
import unnamed.SetUtil;
import unnamed.CallbackInfoFactory;
import unnamed.CollectionSizer;
import unnamed.StringOps;
import unnamed.MapUtil;
import unnamed.HexUtil;

public final class TunnelApi_gKt {
    private static final Lazy lazyTunnelApiCodec = LazyKt.lazy(new IndexedSupplier(13));

    public static final Object normalizeReplyResult(Object value) {
        return FileUtils.areEqual(value, Unit.INSTANCE) ? null : value;
    }

    private static final Object sanitizePigeonErrorDetails(Object value) {
        if (value instanceof String) {
            return HostDiagnosticsKt.redactSensitiveText((String) value);
        }
        if (value instanceof List) {
            Iterable iterable = (Iterable) value;
            ArrayList arrayList = new ArrayList(CollectionSizer.collectionSizeOrDefault(iterable));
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
        int capacity = MapUtil.capacityFor(CollectionSizer.collectionSizeOrDefault(iterable2));
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity);
        for (Map.Entry entry : iterable2) {
            linkedHashMap.put(entry.getKey(), sanitizePigeonErrorDetails(entry.getValue()));
        }
        return linkedHashMap;
    }

    public static final List<Object> wrapResult(Object value) {
        return CallbackInfoFactory.singleItemList(normalizeReplyResult(value));
    }

    public static final List<Object> wrapError(Throwable error) {
        if (error instanceof FlutterError) {
            FlutterError flutterError = (FlutterError) error;
            String code = flutterError.getCode();
            String message = flutterError.getMessage();
            return CallbackInfoFactory.listOf(
                    code,
                    message != null ? HostDiagnosticsKt.redactSensitiveText(message) : null,
                    sanitizePigeonErrorDetails(flutterError.getDetails()));
        }
        String message2 = error.getMessage();
        String strRedactSensitiveText = null;
        if (message2 != null && !StringOps.isBlank(message2)) {
            strRedactSensitiveText = HostDiagnosticsKt.redactSensitiveText(message2);
        }
        if (strRedactSensitiveText == null) {
            strRedactSensitiveText = error.getClass().getSimpleName();
        }
        Throwable cause = error.getCause();
        String causeMessage = cause != null ? cause.getMessage() : null;
        if (causeMessage != null && StringOps.isBlank(causeMessage)) {
            causeMessage = null;
        }
        String redactedCauseMessage =
                causeMessage != null ? HostDiagnosticsKt.redactSensitiveText(causeMessage) : null;
        return CallbackInfoFactory.listOf(
                error.getClass().getSimpleName(),
                strRedactSensitiveText,
                cause != null
                        ? SetUtil.joinToString(
                                HexUtil.listOfNotNull(new String[] {"Cause: " + cause.getClass().getSimpleName(),
                                                redactedCauseMessage}),
                                ": ", null, null, null, 62)
                        : "Cause: none");
    }

    public static final TunnelApiPigeonCodec createTunnelApiCodec() {
        return new TunnelApiPigeonCodec();
    }

    static final MessageCodec getTunnelApiCodec() {
        return (MessageCodec) lazyTunnelApiCodec.getValue();
    }
}
