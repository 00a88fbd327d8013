package com.obvoro.client.tunnel;

import unnamed.EnumEntries;
import unnamed.EnumEntriesFactory;

/**
 * Constant names are written into intents and used as shortcut IDs, so renaming one breaks intents
 * and shortcuts already issued.
 */
public enum ObvoroConnectionAction {
    connect,
    disconnect;

    private static final EnumEntries entries = EnumEntriesFactory.create(values());

    public static EnumEntries getEntries() { return entries; }
}
