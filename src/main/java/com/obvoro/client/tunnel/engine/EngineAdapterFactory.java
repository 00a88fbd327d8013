package com.obvoro.client.tunnel.engine;

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;

/**
 * Creates an EngineAdapter for a runtime bundle; DefaultEngineAdapterFactory can return null.
 */
public interface EngineAdapterFactory {
    EngineAdapter create(ObvoroRuntimeBundle obvoroRuntimeBundle);
}
