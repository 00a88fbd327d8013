package com.obvoro.client.tunnel;

/**
 * Loads and saves the recorded BootRestoreEvent.
 */
public interface BootRestoreEventStore {
    BootRestoreEvent load();

    void save(BootRestoreEvent event);
}
