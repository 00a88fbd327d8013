/*
 * Supplies the fixed Apple NetworkExtension repair result for Android, tagged unsupported_platform
 * and android_no_networkextension, with both long fields zero.
 */
package com.obvoro.client.tunnel;

public final class TunnelBridgeKt {
   static final AppleNetworkExtensionRepairResult unsupportedAppleNetworkExtensionRepairResult() {
      return new AppleNetworkExtensionRepairResult("Android", false, "unsupported_platform", 0L, 0L, true, false, "android_no_networkextension", null, null);
   }
}
