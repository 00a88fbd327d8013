/*
 * Carries an error code, an optional message and optional details as a Throwable, exposing each
 * through a getter; getMessage returns the stored message rather than anything held by Throwable
 * itself.
 */
package com.obvoro.client.tunnel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FlutterError extends Throwable {
    private final String code;
    private final Object details;
    private final String message;

    // Falls back to null for the message and details whose bits are set in mask.
    public FlutterError(String code, String message, Object details, int mask, DefaultConstructorMarker marker) {
        this(code, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : details);
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        return this.message;
    }

    /**
     * Throwable's own message stays unset here, so only the getMessage override reports it.
     */
    public FlutterError(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
