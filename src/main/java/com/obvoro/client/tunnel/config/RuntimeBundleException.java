/*
 * Unchecked exception for rejected runtime bundles, with an optional cause.
 */
package com.obvoro.client.tunnel.config;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RuntimeBundleException extends IllegalArgumentException {
  /**
   * Bit 2 of mask drops the given cause, so mask 2 always yields a null cause.
   */
  public RuntimeBundleException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
    this(message, (mask & 2) != 0 ? null : cause);
  }

  public RuntimeBundleException(String message) {
    this(message, null);
  }

  public RuntimeBundleException(String message, Throwable cause) {
    super(message, cause);
  }
}
