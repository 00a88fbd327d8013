/*
 * Handles the boot-completed and package-replaced broadcasts. It loads the persisted desired
 * tunnel state and asks BootRestoreDecider whether to restore it, then records the decision as a
 * stored event and a log line. When the decision is restore, it starts the VPN service in the
 * foreground with a restore-desired-state intent; any other action is ignored.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;


public final class TunnelBootReceiver extends BroadcastReceiver {
   /**
    * Only these two actions trigger work; a null intent or a null action is never in the set, so
    * onReceive then returns with no side effects.
    */
   private final Set<String> restoreActions = SetsKt.setOf("android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED");

   @Override
   public void onReceive(Context context, Intent intent) {
      if (CollectionsKt.contains(this.restoreActions, intent != null ? intent.getAction() : null)) {
         Context appContext = context.getApplicationContext();
         PersistedTunnelState state = new SharedPreferencesDesiredStateStore(appContext).load();
         // The decider sees both the action and the loaded state, and its reason string is reused
         // unchanged in the event and the log line.
         BootRestoreDecision decision = BootRestoreDecider.INSTANCE.decisionFor(intent != null ? intent.getAction() : null, state);
         SharedPreferencesBootRestoreEventStore eventStore = new SharedPreferencesBootRestoreEventStore(appContext);
         String action;
         if (intent == null || (action = intent.getAction()) == null) {
            action = "null";
         }

         String outcome;
         if (decision.getShouldRestore()) {
            outcome = "restore";
         } else {
            outcome = "skip";
         }

         // The event is saved before the service is started, so a skip or a failed start still
         // leaves a record with the decider's reason and the current wall-clock time.
         eventStore.save(new BootRestoreEvent(action, outcome, decision.getReason(), System.currentTimeMillis()));
         TunnelLogger logger = TunnelLogger.INSTANCE;
         StringBuilder message = new StringBuilder();
         message.append("boot_restore decision=");
         String decisionLabel;
         if (decision.getShouldRestore()) {
            decisionLabel = "restore";
         } else {
            decisionLabel = "skip";
         }

         message.append(decisionLabel);
         message.append(" reason=");
         message.append(decision.getReason());
         logger.i("TunnelBootReceiver", message.toString());
         if (decision.getShouldRestore()) {
            Intent restoreIntent = ObvoroVpnService.Companion.createIntent(appContext, "com.obvoro.client.tunnel.action.RESTORE_DESIRED_STATE");
            // TunnelServiceStarter catches start failures and logs them under the reason
            // boot_restore, so nothing is thrown out of onReceive.
            TunnelServiceStarter.INSTANCE.startForegroundIntent(appContext, restoreIntent, "boot_restore");
         }
      }
   }
}
