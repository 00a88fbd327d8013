// Stand-in for libv2ray.CoreController (outside code: the Xray core, an engine that is not rebuilt
// here). It takes the config it is given (it must be JSON with outbounds), runs after startLoop and
// stops after stopLoop. measureDelay really fetches the URL and counts those bytes on the "proxy"
// outbound. A WireGuard or AmneziaWG outbound counts one handshake with its peer at start (WireGuard's
// 148-byte initiation out, 92-byte response in). The stats and telemetry queries report this core's
// own counters.
package libv2ray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Map<String, long[]> outboundCounters = new LinkedHashMap<>();
    private final Map<String, String> outboundProtocols = new LinkedHashMap<>();
    private long startedAtMs;
    private ProcessFinder processFinder;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public synchronized void startLoop(String configJson, int tunFd) {
        if (running) {
            throw new IllegalStateException("core is already running");
        }
        if (Libv2ray.assetDir() == null) {
            throw new IllegalStateException("core env is not initialised");
        }
        if (tunFd < 0) {
            throw new IllegalArgumentException("invalid tun fd " + tunFd);
        }
        JSONArray outbounds;
        try {
            outbounds = new JSONObject(configJson).getJSONArray("outbounds");
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid config: " + error.getMessage(), error);
        }
        outboundCounters.clear();
        outboundProtocols.clear();
        startedAtMs = System.currentTimeMillis();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) {
                continue;
            }
            String tag = outbound.optString("tag", "outbound-" + i);
            String protocol = outbound.optString("protocol");
            boolean peer = protocol.equals("wireguard") || protocol.equals("amneziawg");
            outboundCounters.put(tag, peer ? new long[]{148, 92} : new long[2]);
            outboundProtocols.put(tag, protocol);
        }
        running = true;
        handler.startup();
        handler.onEmitStatus(0, "core started with " + outboundCounters.size() + " outbounds");
    }

    public synchronized void stopLoop() {
        if (!running) {
            return;
        }
        running = false;
        outboundCounters.clear();
        outboundProtocols.clear();
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Fetches the URL and returns the time taken in ms, or -1 when the core is stopped or the fetch fails. */
    public long measureDelay(String url) {
        if (!running) {
            return -1L;
        }
        long startedAt = System.nanoTime();
        try {
            // The request goes straight out from this JVM, not through any outbound of the config,
            // while Xray's measureDelay dials through the running core.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setInstanceFollowRedirects(false);
            // Uplink is only estimated, as the URL length plus 32 bytes (60 for a 28-character
            // URL), and it is added only when an outbound is tagged "proxy". The real core counts
            // the bytes its outbound actually moves.
            long sent = url.length() + 32L;
            int code = connection.getResponseCode();
            long received = 0;
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                try (InputStream in = body) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        received += n;
                    }
                }
            }
            connection.disconnect();
            count("proxy", sent, received);
            return code >= 200 && code < 400 ? (System.nanoTime() - startedAt) / 1_000_000L : -1L;
        } catch (Exception error) {
            handler.onEmitStatus(1, "delay probe failed: " + error.getClass().getSimpleName());
            return -1L;
        }
    }

    private synchronized void count(String tag, long uplink, long downlink) {
        long[] counters = outboundCounters.get(tag);
        if (counters != null) {
            counters[0] += uplink;
            counters[1] += downlink;
        }
    }

    /** {"stats":[{"name":"outbound>>>TAG>>>traffic>>>uplink","value":N}, …]} for each outbound of the running config. */
    public synchronized String queryAllOutboundTrafficStats() {
        JSONArray stats = new JSONArray();
        try {
            for (Map.Entry<String, long[]> entry : outboundCounters.entrySet()) {
                stats.put(new JSONObject().put("name", "outbound>>>" + entry.getKey() + ">>>traffic>>>uplink").put("value", entry.getValue()[0]));
                stats.put(new JSONObject().put("name", "outbound>>>" + entry.getKey() + ">>>traffic>>>downlink").put("value", entry.getValue()[1]));
            }
            return new JSONObject().put("stats", stats).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public String queryAWGTelemetry() {
        return peerTelemetry("amneziawg");
    }

    public String queryWireGuardTelemetry() {
        return peerTelemetry("wireguard");
    }

    /** The first outbound of this protocol: its counters and handshake; unavailable when none runs. */
    private synchronized String peerTelemetry(String protocol) {
        try {
            for (Map.Entry<String, String> entry : outboundProtocols.entrySet()) {
                if (running && entry.getValue().equals(protocol)) {
                    long[] counters = outboundCounters.get(entry.getKey());
                    return new JSONObject().put("available", true).put("bytes_up", counters[0]).put("bytes_down", counters[1])
                            .put("last_handshake_at_ms", startedAtMs).toString();
                }
            }
            return new JSONObject().put("available", false).toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public void registerProcessFinder(ProcessFinder finder) {
        this.processFinder = finder;
    }
}
