/*
 * Reads the always-on and lockdown flags from the given VpnService on each currentStatus call and
 * reports both as false on older releases.
 */
package com.obvoro.client.tunnel;

import android.net.VpnService;
import android.os.Build;

public final class VpnServicePolicyStatusProvider implements TunnelPolicyStatusProvider {
   private final VpnService vpnService;

   public VpnServicePolicyStatusProvider(VpnService vpnService) {
      this.vpnService = vpnService;
   }

   @Override
   public TunnelPolicyStatus currentStatus() {
      // Always-on and lockdown state can only be queried from API 29.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? new TunnelPolicyStatus(false, false) : new TunnelPolicyStatus(this.vpnService.isAlwaysOn(), this.vpnService.isLockdownEnabled());
   }
}
