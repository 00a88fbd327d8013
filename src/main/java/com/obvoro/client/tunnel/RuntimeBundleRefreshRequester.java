/*
 * Takes one string and returns a freshly requested runtime bundle string.
 */
package com.obvoro.client.tunnel;

public interface RuntimeBundleRefreshRequester {
    String requestFreshBundle(String input);
}
