/*
 * Holds a code, message and details for reporting a failure; super() receives no message, so
 * getMessage is overridden to return the stored one.
 */
package com.obvoro.client.tunnel.permissions;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FlutterError extends Throwable {
    private final String code;
    private final Object details;
    private final String message;

    public FlutterError(String code, String message, Object details) {
        super();
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public FlutterError(String code, String message, Object details, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 nulls the message and bit 4 the details, e.g. mask 6 keeps only the code.
        this(code, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : details);
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
