package com.obvoro.client.tunnel.engine;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BootstrapResolutionException extends IllegalStateException {
    public BootstrapResolutionException(String message, Throwable th, int i, DefaultConstructorMarker defaultsMarker) {
        // Bit 2 of the mask means the cause was omitted, so it becomes null.
        this(message, (i & 2) != 0 ? null : th);
    }

    public BootstrapResolutionException(String message, Throwable th) {
        super(message, th);
    }
}
