/*
 * Chooses how far a change between two Xray-routed bundles must reach: a plain core swap, a host
 * policy rebuild or a new interface.
 */
package com.obvoro.client.tunnel.engine

import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle

// When allowHostPolicyChangesForNext is false, any swap between Xray bundles is reported as a host policy change.
fun decideXrayCoreSwap(
    activeBundle: ObvoroRuntimeBundle?,
    requestedBundle: ObvoroRuntimeBundle,
    allowHostPolicyChangesForNext: Boolean = true,
): XrayCoreSwapDecision {
    val active = activeBundle ?: return XrayCoreSwapDecision.NO_ACTIVE_XRAY
    // A missing active bundle, or either side not using the Xray routing core, counts as no
    // running Xray to swap.
    if (!active.usesXrayRoutingCore || !requestedBundle.usesXrayRoutingCore) {
        return XrayCoreSwapDecision.NO_ACTIVE_XRAY
    }
    // A private profile on either side forces a new interface.
    if (active.isPrivateProfile || requestedBundle.isPrivateProfile) {
        return XrayCoreSwapDecision.INTERFACE_CHANGED
    }
    val hostPolicyChanged = active.killSwitchMode != requestedBundle.killSwitchMode ||
        active.policy.killSwitch != requestedBundle.policy.killSwitch ||
        active.policy.leakDefense != requestedBundle.policy.leakDefense
    // Host policy is checked before interface fields, so a bundle changing both kill switch and
    // MTU reports HOST_POLICY_CHANGED.
    if (!allowHostPolicyChangesForNext || hostPolicyChanged) {
        return XrayCoreSwapDecision.HOST_POLICY_CHANGED
    }
    val interfaceChanged = active.engine != requestedBundle.engine ||
        active.policy.mtu != requestedBundle.policy.mtu ||
        active.dns != requestedBundle.dns ||
        active.routing.allowedIps != requestedBundle.routing.allowedIps ||
        active.routing.ipv6 != requestedBundle.routing.ipv6 ||
        active.routing.allowLan != requestedBundle.routing.allowLan ||
        active.routing.appRules != requestedBundle.routing.appRules ||
        active.obfuscationProxy != requestedBundle.obfuscationProxy
    if (interfaceChanged) {
        return XrayCoreSwapDecision.INTERFACE_CHANGED
    }
    // CORE_ONLY results only when every listed host policy and interface field matches.
    return XrayCoreSwapDecision.CORE_ONLY
}
