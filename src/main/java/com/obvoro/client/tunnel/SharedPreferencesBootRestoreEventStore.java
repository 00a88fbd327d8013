package com.obvoro.client.tunnel;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.MetricsLogger;

public final class SharedPreferencesBootRestoreEventStore implements BootRestoreEventStore {
    private static final String KEY_ACTION = "action";
    private static final String KEY_DECISION = "decision";
    private static final String KEY_REASON = "reason";
    private static final String KEY_RECORDED_AT_MS = "recorded_at_ms";
    private static final String PREFERENCES_NAME = "obvoro_tunnel_boot_restore";
    private final SharedPreferences preferences;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public SharedPreferencesBootRestoreEventStore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
        this.preferences = sharedPreferences;
    }

    @Override // com.obvoro.client.tunnel.BootRestoreEventStore
    public BootRestoreEvent load() {
        String string = this.preferences.getString(KEY_ACTION, null);
        if (string == null) {
            return null;
        }
        String string2 = this.preferences.getString(KEY_DECISION, null);
        if (string2 == null) {
            return null;
        }
        String string3 = this.preferences.getString(KEY_REASON, null);
        if (string3 == null) {
            return null;
        }
        return new BootRestoreEvent(string, string2, string3, this.preferences.getLong(KEY_RECORDED_AT_MS, 0L));
    }

    @Override // com.obvoro.client.tunnel.BootRestoreEventStore
    public void save(BootRestoreEvent bootRestoreEvent) {
        if (this.preferences.edit().putString(KEY_ACTION, bootRestoreEvent.getAction()).putString(KEY_DECISION, bootRestoreEvent.getDecision()).putString(KEY_REASON, bootRestoreEvent.getReason()).putLong(KEY_RECORDED_AT_MS, bootRestoreEvent.getRecordedAtMs()).commit()) {
            return;
        }
        MetricsLogger.report("Failed to persist boot restore event");
    }
}
