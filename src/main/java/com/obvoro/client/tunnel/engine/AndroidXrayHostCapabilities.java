/*
 * Reports optional host features as capability strings; "awg_smart_core_v1" is listed only when
 * libv2ray.Libv2ray has an awgSmartCoreCapability method returning String.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.EmptyList;

import java.util.List;


public final class AndroidXrayHostCapabilities {
    public static final AndroidXrayHostCapabilities INSTANCE = new AndroidXrayHostCapabilities();

    private AndroidXrayHostCapabilities() {
    }

    public final List<String> getCapabilities() {
        return getSupportsAwgSmartCore() ? CollectionsKt.listOf("awg_smart_core_v1") : EmptyList.INSTANCE;
    }

    public final boolean getSupportsAwgSmartCore() {
        try {
            // forName with initialize set to false loads the class without running its static
            // setup; any failure, such as a missing class or method, yields false.
            return Intrinsics.areEqual(Class.forName("libv2ray.Libv2ray", false, AndroidXrayHostCapabilities.class.getClassLoader())
                            .getMethod("awgSmartCoreCapability").getReturnType(), String.class);
        } catch (Throwable throwable) {
            return false;
        }
    }
}
