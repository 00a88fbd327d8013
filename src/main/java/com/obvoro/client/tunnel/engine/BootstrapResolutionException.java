/*
 * IllegalStateException raised when no bootstrap endpoint can be chosen for the server; the cause
 * is optional.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BootstrapResolutionException extends IllegalStateException {
    public BootstrapResolutionException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        // When bit 2 of mask is set, the cause is dropped to null.
        this(message, (mask & 2) != 0 ? null : cause);
    }

    public BootstrapResolutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
