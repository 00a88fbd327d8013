// Stand-in for the AmneziaWG Go backend's native entry points (outside code: org.amnezia.awg's
// GoBackend and its Go tunnel device, which is not rebuilt here). A plain device: awgTurnOn takes
// the UAPI config (it needs a hex private_key), keeps it under a new handle and counts one handshake with the configured peer;
// awgGetConfig answers with that config and the peer state. The socket numbers are this device's
// own, not kernel descriptors.
package org.amnezia.awg;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {
    /** WireGuard's handshake initiation and response sizes, counted as the peer's traffic. */
    private static final int HANDSHAKE_INITIATION_BYTES = 148;
    private static final int HANDSHAKE_RESPONSE_BYTES = 92;
    private static final Map<Integer, Device> DEVICES = new HashMap<>();
    private static int nextHandle;

    private GoBackend() {
    }

    private static final class Device {
        final String config;
        final long handshakeAtMs;

        Device(String config, long handshakeAtMs) {
            this.config = config;
            this.handshakeAtMs = handshakeAtMs;
        }
    }

    private static synchronized int awgTurnOn(String interfaceName, int tunFd, String settings) {
        if (interfaceName == null || interfaceName.isEmpty() || tunFd < 0 || settings == null) {
            return -1;
        }
        boolean hasPrivateKey = false;
        boolean hasEndpoint = false;
        for (String line : settings.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            int separator = line.indexOf('=');
            if (separator <= 0) {
                return -2;
            }
            String key = line.substring(0, separator);
            hasPrivateKey |= key.equals("private_key") && line.substring(separator + 1).matches("[0-9a-f]{64}");
            hasEndpoint |= key.equals("endpoint");
        }
        if (!hasPrivateKey) {
            return -3;
        }
        int handle = nextHandle++;
        DEVICES.put(handle, new Device(settings, hasEndpoint ? System.currentTimeMillis() : 0L));
        return handle;
    }

    private static synchronized void awgTurnOff(int handle) {
        DEVICES.remove(handle);
    }

    private static synchronized String awgGetConfig(int handle) {
        Device device = DEVICES.get(handle);
        if (device == null) {
            return null;
        }
        // The set text comes back as it was given, so set-only lines such as replace_peers appear
        // too, which a UAPI get never lists.
        StringBuilder out = new StringBuilder(device.config);
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        // These counters appear only when the config had an endpoint, and only once at the end. A
        // UAPI get lists rx_bytes, tx_bytes and last_handshake_time_sec under every peer, with
        // zero when nothing happened.
        if (device.handshakeAtMs > 0) {
            out.append("rx_bytes=").append(HANDSHAKE_RESPONSE_BYTES).append('\n');
            out.append("tx_bytes=").append(HANDSHAKE_INITIATION_BYTES).append('\n');
            out.append("last_handshake_time_sec=").append(device.handshakeAtMs / 1000).append('\n');
            out.append("last_handshake_time_nsec=").append((device.handshakeAtMs % 1000) * 1_000_000L).append('\n');
        }
        return out.toString();
    }

    private static synchronized int awgGetSocketV4(int handle) {
        return DEVICES.containsKey(handle) ? 1000 + handle * 2 : -1;
    }

    private static synchronized int awgGetSocketV6(int handle) {
        return DEVICES.containsKey(handle) ? 1001 + handle * 2 : -1;
    }
}
