/*
 * Singleton RuntimeBundleRefreshRequester that never requests anything: requestFreshBundle ignores
 * its reason and always returns null.
 */
package com.obvoro.client.tunnel;

public final class NoOpRuntimeBundleRefreshRequester implements RuntimeBundleRefreshRequester {
    public static final NoOpRuntimeBundleRefreshRequester INSTANCE = new NoOpRuntimeBundleRefreshRequester();

    private NoOpRuntimeBundleRefreshRequester() {}

    @Override
    public String requestFreshBundle(String reason) {
        return null;
    }
}
