/*
 * Answers the libv2ray ProcessFinder callback by asking Android's ConnectivityManager which app
 * UID owns a given local and remote socket pair. The network name is first mapped to a protocol
 * number by xrayProcessFinderProtocol, then the addresses and ports are checked. Any unsupported,
 * invalid or failing lookup is reported as -1 instead of being thrown.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.text.StringsKt;
import android.content.Context;
import android.net.ConnectivityManager;

import java.net.InetSocketAddress;

import libv2ray.ProcessFinder;


public final class AndroidXrayProcessFinder implements ProcessFinder {
    private final ConnectivityManager connectivityManager;

    public AndroidXrayProcessFinder(Context context) {
        // getSystemService can return null, and findProcessByConnection then answers -1 for every
        // call.
        this.connectivityManager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
    }

    @Override
    public long findProcessByConnection(String network, String localAddress, long localPort, String remoteAddress, long remotePort) {
        Integer xrayProcessFinderProtocol = AndroidLibXrayRuntimeKt.xrayProcessFinderProtocol(network);
        if (xrayProcessFinderProtocol == null) {
            return -1L;
        }
        int intValue = xrayProcessFinderProtocol.intValue();
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager == null) {
            return -1L;
        }
        // Blank addresses and ports rejected by isValidXrayProcessFinderPort return -1 before any
        // InetSocketAddress is built, because the long ports are narrowed to int there.
        if (StringsKt.isBlank(localAddress) || StringsKt.isBlank(remoteAddress) || !AndroidLibXrayRuntimeKt.isValidXrayProcessFinderPort(localPort) || !AndroidLibXrayRuntimeKt.isValidXrayProcessFinderPort(remotePort)) {
            return -1L;
        }
        Object result;
        try {
            result = Long.valueOf(connectivityManager.getConnectionOwnerUid(intValue, new InetSocketAddress(localAddress, (int) localPort), new InetSocketAddress(remoteAddress, (int) remotePort)));
        } catch (Throwable th) {
            result = new kotlin.Result.Failure(th);
        }
        // Any throwable from building the addresses or from the owner lookup ends here and becomes
        // -1.
        if (result instanceof kotlin.Result.Failure) {
            result = -1L;
        }
        return ((Number) result).longValue();
    }
}
