/*
 * Exception for a failed engine start that carries a string error code alongside the message and
 * cause, read back through getErrorCode.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EngineStartException extends IllegalStateException {
    /**
     * Stored exactly as passed in, so it can be null, and it is kept apart from the message text.
     */
    private final String errorCode;

    public EngineStartException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    // Bit 4 of mask leaves the cause at its default, null.
    public EngineStartException(String errorCode, String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        this(errorCode, message, (mask & 4) != 0 ? null : cause);
    }
}
