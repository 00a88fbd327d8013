/*
 * Keeps the single most recent boot restore event in a private SharedPreferences file, one key per
 * field. save overwrites the previous event; load rebuilds it or returns null when any text field
 * is missing.
 */
package com.obvoro.client.tunnel;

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

    public SharedPreferencesBootRestoreEventStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override // com.obvoro.client.tunnel.BootRestoreEventStore
    public BootRestoreEvent load() {
        String action = this.preferences.getString(KEY_ACTION, null);
        // A missing action, decision or reason means no complete event was stored, so null is
        // returned; a missing timestamp alone reads as 0.
        if (action == null) {
            return null;
        }
        String decision = this.preferences.getString(KEY_DECISION, null);
        if (decision == null) {
            return null;
        }
        String reason = this.preferences.getString(KEY_REASON, null);
        if (reason == null) {
            return null;
        }
        return new BootRestoreEvent(action, decision, reason, this.preferences.getLong(KEY_RECORDED_AT_MS, 0L));
    }

    @Override // com.obvoro.client.tunnel.BootRestoreEventStore
    public void save(BootRestoreEvent bootRestoreEvent) {
        // commit writes synchronously and returns false on failure, in which case the failure is
        // only logged and the caller is not told.
        if (this.preferences.edit().putString(KEY_ACTION, bootRestoreEvent.getAction()).putString(KEY_DECISION, bootRestoreEvent.getDecision()).putString(KEY_REASON, bootRestoreEvent.getReason()).putLong(KEY_RECORDED_AT_MS, bootRestoreEvent.getRecordedAtMs()).commit()) {
            return;
        }
        MetricsLogger.log("Failed to persist boot restore event");
    }
}
