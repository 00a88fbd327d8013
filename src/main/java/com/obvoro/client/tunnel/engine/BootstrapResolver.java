/*
 * Turns a host string into a list of address strings and may throw UnknownHostException.
 */
package com.obvoro.client.tunnel.engine;

import java.net.UnknownHostException;
import java.util.List;

public interface BootstrapResolver {
    List<String> resolve(String str) throws UnknownHostException;
}
