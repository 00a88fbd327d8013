package com.obvoro.client.tunnel.engine;

/**
 * Empty marker interface that declares no methods.
 */
public interface DeferredPostStartSnapshotRuntime {
}
