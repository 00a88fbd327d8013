package com.obvoro.client.tunnel;

/**
 * Supplies the current always-on and lockdown policy status as a TunnelPolicyStatus.
 */
public interface TunnelPolicyStatusProvider {
   TunnelPolicyStatus currentStatus();
}
