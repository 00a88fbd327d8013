/*
 * Invisible activity opened by launcher shortcuts. It validates and consumes the stamped action,
 * hands it to the entry-action dispatcher with a launcher source tag, and finishes in every case.
 */
package com.obvoro.client.tunnel;

import kotlin.Unit;

import android.app.Activity;
import android.os.Bundle;

import unnamed.ActionCallback;

public final class ObvoroVpnShortcutActivity extends Activity {
    /**
     * Opens the app with a quick-connect stamp; returning Unit lets it serve as a callback.
     */
    public static Unit launchQuickConnect(ObvoroVpnShortcutActivity activity) {
        activity.startActivity(ObvoroAppIntents.INSTANCE.quickConnectLaunchIntent(activity));
        return Unit.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance finishes without replaying the action.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        try {
            ObvoroConnectionAction action = ObvoroAppIntents.INSTANCE.consumeConnectionAction(this, getIntent());
            if (action == null) return;
            ObvoroVpnEntryActions.INSTANCE.dispatch(
                    this,
                    action,
                    "launcher_shortcut",
                    new ActionCallback(1, this)
            );
        } finally {
            // Finishes even when no valid action was found or the dispatch throws.
            finish();
        }
    }
}
