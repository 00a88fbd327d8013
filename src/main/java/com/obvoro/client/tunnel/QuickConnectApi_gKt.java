/*
 * Builds the FlutterError reported when a channel cannot be reached, naming that channel and
 * giving no details.
 */
package com.obvoro.client.tunnel;

public final class QuickConnectApi_gKt {
    static final FlutterError createConnectionError(String channelName) {
        return new FlutterError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", null);
    }
}
