/*
 * Resolves a hostname through the platform resolver into address strings, in the order InetAddress
 * returns them.
 */
package com.obvoro.client.tunnel.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class SystemBootstrapResolver implements BootstrapResolver {
    @Override
    public List<String> resolve(String hostname) throws UnknownHostException {
        // Throws UnknownHostException when no address is found, so a failed lookup surfaces as an
        // exception rather than an empty list.
        InetAddress[] allByName = InetAddress.getAllByName(hostname);
        ArrayList arrayList = new ArrayList();
        for (InetAddress inetAddress : allByName) {
            String hostAddress = inetAddress.getHostAddress();
            if (hostAddress != null) {
                arrayList.add(hostAddress);
            }
        }
        return arrayList;
    }
}
