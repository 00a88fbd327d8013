/*
 * Bundle rejection for expiry, created with a message and no cause.
 */
package com.obvoro.client.tunnel.config;

public final class RuntimeBundleExpiredException extends RuntimeBundleException {
  public RuntimeBundleExpiredException(String message) {
    super(message, null);
  }
}
