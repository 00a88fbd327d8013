/*
 * Maps three permission outcomes to fixed integer raw values 0 to 2, which the codec writes as a
 * Long. Companion.ofRaw turns a raw value back into a constant by scanning every constant, and
 * returns null when none matches.
 */
package com.obvoro.client.tunnel.permissions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum WifiIdentityPermissionResult {
    GRANTED(0),
    DENIED(1),
    PERMANENTLY_DENIED(2);
    
    private static final EnumEntries entries;
    public static final Companion Companion = new Companion(null);
    private final int raw;
    
    static {
        // entries is built once from values(), in declaration order.
        entries = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    WifiIdentityPermissionResult(int raw) {
        this.raw = raw;
    }

    public final int getRaw() {
        return this.raw;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A raw value of 3 or -1 matches no constant, so callers must handle null.
         */
        public final WifiIdentityPermissionResult ofRaw(int i) {
            for (WifiIdentityPermissionResult result : WifiIdentityPermissionResult.values()) {
                if (result.getRaw() == i) {
                    return result;
                }
            }
            return null;
        }
    }
}
