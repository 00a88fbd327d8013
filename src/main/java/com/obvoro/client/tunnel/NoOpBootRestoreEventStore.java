/*
 * Stateless BootRestoreEventStore singleton that keeps nothing: load always returns null and save
 * discards the event it is given.
 */
package com.obvoro.client.tunnel;

public final class NoOpBootRestoreEventStore implements BootRestoreEventStore {
    public static final NoOpBootRestoreEventStore INSTANCE = new NoOpBootRestoreEventStore();

    private NoOpBootRestoreEventStore() {}

    @Override
    public BootRestoreEvent load() {
        return null;
    }

    @Override
    public void save(BootRestoreEvent event) {
    }
}
