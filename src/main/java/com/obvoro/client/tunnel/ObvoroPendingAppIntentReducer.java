/*
 * Folds one incoming intent into the pending launch state. A quick-connect request stays set once
 * seen, and a stamped routing mode replaces the stored one, which is otherwise kept.
 */
package com.obvoro.client.tunnel;

import android.content.Intent;

public final class ObvoroPendingAppIntentReducer {
    public static final ObvoroPendingAppIntentReducer INSTANCE = new ObvoroPendingAppIntentReducer();

    private ObvoroPendingAppIntentReducer() {
    }

    public final ObvoroPendingAppIntentState reduce(ObvoroPendingAppIntentState state, Intent intent) {
        // Short-circuits: once a request is already pending, the intent's quick-connect extra is
        // not consumed.
        boolean openConnectRequested = state.getOpenConnectRequested() || ObvoroAppIntents.INSTANCE.consumeQuickConnectStamp(intent);
        String routingModeIntent = ObvoroAppIntents.INSTANCE.consumeRoutingModeStamp(intent);
        if (routingModeIntent == null) {
            routingModeIntent = state.getPendingRoutingModeIntent();
        }
        return new ObvoroPendingAppIntentState(openConnectRequested, routingModeIntent);
    }
}
