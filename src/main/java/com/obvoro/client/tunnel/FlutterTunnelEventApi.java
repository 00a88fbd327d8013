/*
 * Forwards tunnel events from native code to Flutter, each over its own BasicMessageChannel on the
 * shared messenger. Each call wraps its argument in a one-element list, encodes it with the tunnel
 * API codec and sends it with no reply callback, so any answer from the Dart side is dropped.
 * Channel names share a fixed prefix plus the optional suffix.
 */
package com.obvoro.client.tunnel;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterTunnelEventApi implements TunnelEventApi {
    private final BinaryMessenger binaryMessenger;
    private final String messageChannelSuffix;
    private final String suffix;

    public FlutterTunnelEventApi(BinaryMessenger binaryMessenger, String messageChannelSuffix) {
        this.binaryMessenger = binaryMessenger;
        this.messageChannelSuffix = messageChannelSuffix;
        // Example: suffix "beta" appends ".beta" to every channel name, while an empty suffix
        // appends nothing, so no trailing dot appears.
        this.suffix = messageChannelSuffix.length() > 0 ? '.' + messageChannelSuffix : "";
    }

    // Falls back to an empty channel suffix when bit 2 of mask is set.
    public FlutterTunnelEventApi(BinaryMessenger binaryMessenger, String messageChannelSuffix, int mask, DefaultConstructorMarker marker) {
        this(binaryMessenger, (mask & 2) != 0 ? "" : messageChannelSuffix);
    }

    @Override // TunnelEventApi
    public void onSnapshot(TunnelSnapshot snapshotArg) {
        // A fresh channel object is built on every send rather than kept in a field.
        new BasicMessageChannel(this.binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.TunnelEventApi.onSnapshot" + this.suffix, TunnelApi_gKt.getTunnelApiCodec(), null).send(CollectionsKt.listOf(snapshotArg), null);
    }

    @Override // TunnelEventApi
    public void onLogLine(String messageArg) {
        new BasicMessageChannel(this.binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.TunnelEventApi.onLogLine" + this.suffix, TunnelApi_gKt.getTunnelApiCodec(), null).send(CollectionsKt.listOf(messageArg), null);
    }

    @Override // TunnelEventApi
    public void onUserDisconnectRequested(long valueArg) {
        // The primitive long is boxed so it can sit in the list the codec encodes.
        new BasicMessageChannel(this.binaryMessenger, "dev.flutter.pigeon.obvoro_tunnel_api.TunnelEventApi.onUserDisconnectRequested" + this.suffix, TunnelApi_gKt.getTunnelApiCodec(), null).send(CollectionsKt.listOf(Long.valueOf(valueArg)), null);
    }
}
