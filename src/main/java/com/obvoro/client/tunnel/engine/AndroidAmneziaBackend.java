/*
 * Runs an AmneziaWG tunnel on Android through the Go bridge and reports its state. start tears
 * down any running tunnel, plans routes and DNS settings, gets a TUN fd from the tunnel provider,
 * hands it with the config text to the bridge, protects the runtime's sockets and polls the
 * runtime config until a handshake appears. Only after that handshake are the handle, start time,
 * snapshot and applied settings committed; a failure after turnOn turns the handle off and resets
 * them. Every public state method synchronizes on one lock, so snapshot, stop and
 * appliedNetworkSettings wait while start is polling for the handshake.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import android.os.Build;
import android.util.Log;

import com.obvoro.client.tunnel.HostDiagnosticsKt;
import com.obvoro.client.tunnel.config.AwgBackendConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import unnamed.DefaultClock;
import unnamed.DefaultSleep;
import unnamed.MetricsLogger;
import kotlin.jvm.functions.Function1;

/**
 * AmneziaWG backend for Android that runs the Go tunnel on a TUN fd obtained from the tunnel provider.
 */
public final class AndroidAmneziaBackend implements AmneziaBackend {
    private static final String TAG = "AndroidAmneziaBackend";
    private static final String INTERFACE_NAME = "awg0";

    private final AmneziaTunnelProvider tunnelProvider;
    private final FileDescriptorSocketProtector socketProtector;
    private final AmneziaGoBackendBridge bridge;
    /**
     * Returns the current time in milliseconds as a Number; it sets the connect deadline and is
     * passed to the private peer check.
     */
    private final Function0 clock;
    /**
     * Invoked with a millisecond count to pause between handshake polls.
     */
    private final Function1 sleep;
    private final long handshakePollIntervalMs;
    /**
     * Used only when the config gives no positive connect timeout.
     */
    private final long defaultConnectTimeoutMs;
    /**
     * Guards the four mutable fields below; every public method that reads or changes them holds
     * it for its whole body.
     */
    private final Object stateLock = new Object();

    /**
     * -1 means no committed tunnel; it takes the bridge handle only after a handshake has been
     * confirmed.
     */
    private int tunnelHandle = -1;
    /**
     * Time start began, copied from the first established snapshot; null whenever no tunnel is
     * committed.
     */
    private Long connectedSinceMs;
    /**
     * Last snapshot that had an established tunnel, returned by snapshot when the runtime config
     * cannot be read; stop and failed starts reset it to this all-false, all-zero value.
     */
    private EngineSnapshot lastSnapshot = new EngineSnapshot(
            false,
            null,
            0L,
            0L,
            null,
            false,
            0L,
            0L,
            0L,
            0L,
            null,
            null,
            null,
            null,
            null,
            null);
    /**
     * Settings computed by the last successful start; null otherwise.
     */
    private AppliedVpnNetworkSettings lastAppliedNetworkSettings;

    /** Address family of the bootstrap endpoint IP literal; the socket of this family must be protected. */
    public enum EndpointSocketFamily {
        IPV4,
        IPV6;

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    /** The Go backend bridge, system clock and sleep, 250 ms polling and an 8 s connect timeout. */
    public AndroidAmneziaBackend(AmneziaTunnelProvider tunnelProvider, FileDescriptorSocketProtector socketProtector) {
        // 0x7c is 4 + 8 + 0x10 + 0x20 + 0x40, so all five optional arguments take their defaults.
        this(tunnelProvider, socketProtector, null, null, null, 0L, 0L, 0x7c, null);
    }

    /** Default-argument constructor: each set bit of defaultsMask replaces the matching argument with its default. */
    public AndroidAmneziaBackend(
            AmneziaTunnelProvider tunnelProvider,
            FileDescriptorSocketProtector socketProtector,
            AmneziaGoBackendBridge bridge,
            Function0 clock,
            Function1 sleep,
            long handshakePollIntervalMs,
            long defaultConnectTimeoutMs,
            int defaultsMask,
            DefaultConstructorMarker marker
    ) {
        // Bits 4, 8, 0x10, 0x20 and 0x40 choose defaults for bridge, clock, sleep, poll interval
        // and timeout in that order; bits 1 and 2 are never tested, so the provider and protector
        // are always used as passed.
        this(tunnelProvider, socketProtector,
                (defaultsMask & 4) != 0 ? new ReflectiveAmneziaGoBackendBridge() : bridge,
                (defaultsMask & 8) != 0 ? new DefaultClock(0) : clock,
                (defaultsMask & 0x10) != 0 ? new DefaultSleep(0) : sleep,
                (defaultsMask & 0x20) != 0 ? 250L : handshakePollIntervalMs,
                (defaultsMask & 0x40) != 0 ? 8_000L : defaultConnectTimeoutMs);
    }

    public AndroidAmneziaBackend(
            AmneziaTunnelProvider tunnelProvider,
            FileDescriptorSocketProtector socketProtector,
            AmneziaGoBackendBridge bridge,
            Function0 clock,
            Function1 sleep,
            long handshakePollIntervalMs,
            long defaultConnectTimeoutMs
    ) {
        this.tunnelProvider = tunnelProvider;
        this.socketProtector = socketProtector;
        this.bridge = bridge;
        this.clock = clock;
        this.sleep = sleep;
        this.handshakePollIntervalMs = handshakePollIntervalMs;
        this.defaultConnectTimeoutMs = defaultConnectTimeoutMs;
    }

    /**
     * Replaces any running tunnel with one built from config and returns only after the runtime
     * reports a handshake.
     */
    @Override
    public void start(AwgBackendConfig config) throws IOException, java.lang.NoSuchMethodException {
        synchronized (stateLock) {
            // Turns off the previous handle first; if that turnOff throws, start aborts here with
            // the old handle still recorded.
            stopLocked();
            bridge.ensureLoaded();
            // null when the endpoint is not a plain IP literal, which makes both runtime sockets
            // optional during protection.
            EndpointSocketFamily endpointFamily = endpointSocketFamily(config.getBootstrapEndpointIp());
            // Android 13 (API 33) and later are treated as able to route DNS server addresses
            // explicitly; the flag feeds both the route plan and the applied settings.
            boolean supportsExplicitDnsServerRoutes = Build.VERSION.SDK_INT >= 33;
            VpnRoutePlan vpnRoutePlan = VpnRoutePolicyKt.planVpnRoutesForLocalBypass(
                    config.getAllowedIps(),
                    config.getRouting().getAllowLan(),
                    supportsExplicitDnsServerRoutes
            );
            // Private profiles get no DNS server workaround routes; other profiles may add them,
            // with a vendor-specific case chosen from the device brand and manufacturer.
            List dnsServerRouteWorkarounds = config.isPrivateProfile()
                    ? EmptyList.INSTANCE
                    : VpnRoutePolicyKt.dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder(
                            config.getDnsServers(),
                            VpnRoutePolicyKt.shouldApplySamsungDnsServerRouteWorkaround(Build.BRAND, Build.MANUFACTURER),
                            vpnRoutePlan
                    );
            AppliedVpnNetworkSettings appliedSettings = VpnRoutePolicyKt.appliedVpnNetworkSettingsFrom(
                    VpnRoutePolicyKt.withoutExactHostExclusionsFor(vpnRoutePlan, dnsServerRouteWorkarounds),
                    config.getDnsServers(),
                    supportsExplicitDnsServerRoutes,
                    dnsServerRouteWorkarounds
            );
            // Only a private profile with an empty DNS list skips this check; every other start
            // must have an effective DNS server route, or it fails before any TUN fd is requested.
            if (!config.isPrivateProfile() || !config.getDnsServers().isEmpty()) {
                if (!appliedSettings.hasEffectiveDnsServerRouting()) {
                    throw new IllegalStateException("AmneziaWG runtime bundle is missing an effective Android VPN DNS server route");
                }
            }
            // Taken before establish and turnOn, so the connect timeout also counts the time they
            // take; the same value later becomes connectedSinceMs.
            long startedAtMs = ((Number) clock.invoke()).longValue();
            int detachedFd = tunnelProvider.establish(config);
            int establishedHandle;
            try {
                establishedHandle = bridge.turnOn(INTERFACE_NAME, detachedFd, config.toConfigText());
            } catch (Exception ex) {
                try {
                    tunnelProvider.closeDetachedFd(detachedFd);
                } catch (Throwable cleanupEx) {
                    Log.w(TAG, "Failed to close detached TUN fd " + detachedFd + " after turnOn failure", cleanupEx);
                }
                tunnelProvider.closeUnderlyingNetworkUpdates();
                // Private profiles report a fixed code without the underlying message; other
                // profiles include the message passed through redactSensitiveText, or "unknown"
                // when it is null.
                if (config.isPrivateProfile()) {
                    throw new IllegalStateException("private_profile_engine_start_failed");
                }
                String reason = ex.getMessage();
                if (reason == null) reason = "unknown";
                throw new IllegalStateException("Failed to start AmneziaWG backend: " + HostDiagnosticsKt.redactSensitiveText(reason), ex);
            }
            // A negative handle is a failure reported by return value rather than by exception.
            if (establishedHandle < 0) {
                tunnelProvider.closeUnderlyingNetworkUpdates();
                throw new IllegalStateException("Failed to start AmneziaWG backend: awgTurnOn returned " + establishedHandle);
            }
            // From here the bridge holds a live handle, so any exception turns it off and clears
            // state before being rethrown.
            try {
                protectRuntimeSockets(establishedHandle, endpointFamily);
                EngineSnapshot establishedSnapshot = awaitHandshake(establishedHandle, config, startedAtMs);
                // State is committed only after protection and the handshake both succeed, so
                // snapshot never reports a handle whose handshake is unconfirmed.
                tunnelHandle = establishedHandle;
                connectedSinceMs = establishedSnapshot.getConnectedSinceMs();
                lastSnapshot = establishedSnapshot;
                lastAppliedNetworkSettings = appliedSettings;
            } catch (Exception ex) {
                // A turnOff error during cleanup is logged, not thrown, so the caller sees the
                // exception that failed the start.
                try {
                    bridge.turnOff(establishedHandle);
                } catch (Throwable cleanupEx) {
                    Log.w(TAG, "Failed to turn off handle " + establishedHandle + " during cleanup", cleanupEx);
                }
                tunnelProvider.closeUnderlyingNetworkUpdates();
                tunnelHandle = -1;
                connectedSinceMs = null;
                lastSnapshot = new EngineSnapshot(
                        false,
                        null,
                        0L,
                        0L,
                        null,
                        false,
                        0L,
                        0L,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                lastAppliedNetworkSettings = null;
                throw ex;
            }
        }
    }

    /**
     * Turns off the committed tunnel if there is one and resets all state under the lock.
     */
    @Override
    public void stop() {
        synchronized (stateLock) {
            stopLocked();
        }
    }

    private EndpointSocketFamily endpointSocketFamily(String bootstrapEndpointIp) {
        String endpointIp = StringsKt.trim(bootstrapEndpointIp).toString();
        // A colon marks a possible IPv6 literal; without one, the value must be a dotted quad.
        boolean maybeLiteral = StringsKt.contains(endpointIp, ':', false) || isIpv4Literal(endpointIp);
        boolean hasUrlOrNameSyntax = false;
        for (int index = 0; index < endpointIp.length(); index++) {
            char value = endpointIp.charAt(index);
            if (value == '/' || value == '[' || value == ']' || value == '%') {
                hasUrlOrNameSyntax = true;
                break;
            }
        }
        if (StringsKt.contains(endpointIp, "://", false)) {
            hasUrlOrNameSyntax = true;
        }
        // A host name such as "host.name" has no colon and is not a dotted quad, so it lands here
        // and null is returned instead of an exception.
        if (!maybeLiteral || hasUrlOrNameSyntax) {
            MetricsLogger.log("AmneziaWG bootstrap endpoint must be an IP literal without brackets, scope IDs, or URL syntax");
            return null;
        }
        InetAddress address;
        try {
            // Any exception from getByName is rethrown as IllegalStateException, which ends start
            // before any fd is requested.
            address = InetAddress.getByName(endpointIp);
        } catch (Exception ex) {
            throw new IllegalStateException("Invalid AmneziaWG bootstrap endpoint IP", ex);
        }
        // The address class decides the family; any other InetAddress subclass is logged and gives
        // null.
        if (address instanceof Inet4Address) return EndpointSocketFamily.IPV4;
        if (address instanceof Inet6Address) return EndpointSocketFamily.IPV6;
        MetricsLogger.log("Unsupported AmneziaWG bootstrap endpoint family");
        return null;
    }

    private boolean isIpv4Literal(String value) {
        List<String> parts = StringsKt.split(value, new char[]{'.'}, false, 0);
        if (parts.size() != 4) {
            return false;
        }
        Iterator<String> iterator = parts.iterator();
        while (iterator.hasNext()) {
            String part = iterator.next();
            if (part.length() == 0) {
                return false;
            }
            for (int index = 0; index < part.length(); index++) {
                char digit = part.charAt(index);
                // Only ASCII '0' to '9' pass, so signs and spaces are rejected before parsing;
                // leading zeros are allowed, and "010" parses as 10.
                if ((char) 48 > digit || digit >= (char) 58) {
                    return false;
                }
            }
            Integer parsed = StringsKt.toIntOrNull(part);
            // A digit string too long for an Int parses to null and is rejected, as is any value
            // above 255.
            if (parsed == null || parsed < 0 || parsed >= 256) {
                return false;
            }
        }
        return true;
    }

    /**
     * IPv4 is fetched and protected before IPv6; the socket matching the endpoint family is
     * required, and with a null family both are optional.
     */
    private final void protectRuntimeSockets(int establishedHandle, EndpointSocketFamily endpointFamily) throws java.lang.NoSuchMethodException {
        int ipv4Fd = bridge.getSocketV4(establishedHandle);
        protectSocket(establishedHandle, ipv4Fd, "IPv4", endpointFamily == EndpointSocketFamily.IPV4);
        int ipv6Fd = bridge.getSocketV6(establishedHandle);
        protectSocket(establishedHandle, ipv6Fd, "IPv6", endpointFamily == EndpointSocketFamily.IPV6);
    }

    /**
     * A negative fd means the runtime exposed no socket of that family; that is fatal only when
     * required, otherwise it is logged at debug level.
     */
    private final void protectSocket(int establishedHandle, int fd, String socketLabel, boolean required) {
        if (fd < 0) {
            if (required) {
                throw new IllegalStateException("AmneziaWG backend did not expose a valid " + socketLabel + " socket for handle " + establishedHandle);
            }
            Log.d(TAG, "AmneziaWG backend did not expose optional " + socketLabel + " socket for handle " + establishedHandle);
            return;
        }
        // A false result from protect is logged but does not fail the start.
        if (!socketProtector.protect(fd)) {
            MetricsLogger.log("Failed to protect AmneziaWG " + socketLabel + " socket");
        }
    }

    /**
     * Callers must hold stateLock. If turnOff throws, the wrapped exception leaves every field as
     * it was and closeUnderlyingNetworkUpdates is not called.
     */
    private void stopLocked() {
        int handle = tunnelHandle;
        if (handle >= 0) {
            try {
                bridge.turnOff(handle);
            } catch (Exception ex) {
                throw new IllegalStateException("Failed to stop AmneziaWG backend handle " + handle, ex);
            }
        }
        // The reset runs even when no handle existed, so stopping an idle backend still clears the
        // settings and calls closeUnderlyingNetworkUpdates.
        tunnelHandle = -1;
        connectedSinceMs = null;
        lastSnapshot = new EngineSnapshot(
                false,
                null,
                0L,
                0L,
                null,
                false,
                0L,
                0L,
                0L,
                0L,
                null,
                null,
                null,
                null,
                null,
                null);
        lastAppliedNetworkSettings = null;
        tunnelProvider.closeUnderlyingNetworkUpdates();
    }

    /**
     * Settings from the last successful start, or null when no tunnel is committed.
     */
    @Override
    public AppliedVpnNetworkSettings appliedNetworkSettings() {
        synchronized (stateLock) {
            return lastAppliedNetworkSettings;
        }
    }

    /**
     * Builds a live snapshot from the runtime config of the committed handle, falling back to the
     * last established one when that config cannot be read.
     */
    @Override
    public EngineSnapshot snapshot() {
        synchronized (stateLock) {
            int handle = tunnelHandle;
            // With no committed handle or start time, the empty snapshot is returned without
            // calling the bridge.
            if (handle < 0 || connectedSinceMs == null) {
                return new EngineSnapshot(
                        false,
                        null,
                        0L,
                        0L,
                        null,
                        false,
                        0L,
                        0L,
                        0L,
                        0L,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
            Object configResult;
            // Any throwable from getConfig is captured as a Result.Failure and then handled
            // exactly like a null config.
            try { configResult = bridge.getConfig(handle); } catch (Throwable t) { configResult = new kotlin.Result.Failure(t); }
            String activeConfig = (String) (configResult instanceof kotlin.Result.Failure ? null : configResult);
            if (activeConfig == null) {
                return lastSnapshot;
            }
            AwgRuntimeMetrics metrics = AndroidAmneziaBackendKt.parseAwgRuntimeMetrics(activeConfig);
            // Established only when the runtime reports a handshake time; byte counts fill both
            // the main fields and the two trailing Long fields.
            EngineSnapshot liveSnapshot = new EngineSnapshot(
                    metrics.getLastHandshakeAtMs() != null,
                    connectedSinceMs,
                    metrics.getBytesIn(),
                    metrics.getBytesOut(),
                    metrics.getLastHandshakeAtMs(),
                    false,
                    0L,
                    0L,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    null,
                    Long.valueOf(metrics.getBytesIn()),
                    Long.valueOf(metrics.getBytesOut()));
            // Only established snapshots replace lastSnapshot, so a read without a handshake is
            // returned to the caller but not kept.
            if (liveSnapshot.getTunnelEstablished()) {
                lastSnapshot = liveSnapshot;
            }
            return liveSnapshot;
        }
    }

    /**
     * Polls the runtime config until it shows a handshake and, for a private profile, a peer
     * proof, or until the deadline passes; exceptions from getConfig propagate to start, which
     * tears the handle down.
     */
    private final EngineSnapshot awaitHandshake(int establishedHandle, AwgBackendConfig config, long startedAtMs) throws java.lang.NoSuchMethodException {
        Integer ct = config.getConnectTimeoutMs();
        // A positive config timeout wins; a null, zero or negative one falls back to the default,
        // 8000 ms unless the constructor set another.
        long timeoutMs = ct != null && ct.intValue() > 0 ? (long) ct.intValue() : this.defaultConnectTimeoutMs;
        // The deadline counts from startedAtMs, e.g. started at 1000 with 8000 ms gives 9000.
        long deadlineMs = startedAtMs + timeoutMs;
        while (true) {
            String runtimeConfig = bridge.getConfig(establishedHandle);
            if (runtimeConfig != null) {
                AwgRuntimeMetrics metrics = AndroidAmneziaBackendKt.parseAwgRuntimeMetrics(runtimeConfig);
                if (metrics.getLastHandshakeAtMs() != null) {
                    EngineSnapshot snapshot = new EngineSnapshot(
                            true,
                            Long.valueOf(startedAtMs),
                            metrics.getBytesIn(),
                            metrics.getBytesOut(),
                            metrics.getLastHandshakeAtMs(),
                            false,
                            0L,
                            0L,
                            0L,
                            0L,
                            null,
                            null,
                            null,
                            null,
                            Long.valueOf(metrics.getBytesIn()),
                            Long.valueOf(metrics.getBytesOut()));
                    // Non-private profiles accept the first handshake; private profiles also need
                    // hasPrivatePeerProof for this snapshot at the current clock time, or polling
                    // continues.
                    if (!config.isPrivateProfile() || PrivatePeerProofKt.hasPrivatePeerProof(snapshot, ((Number) clock.invoke()).longValue())) {
                        return snapshot;
                    }
                }
            }
            long nowMs = ((Number) clock.invoke()).longValue();
            // Timing out raises EngineStartException with code "handshake_timeout", which start
            // turns into a full teardown.
            if (nowMs >= deadlineMs) {
                throw new EngineStartException("handshake_timeout", "AmneziaWG backend did not report a successful handshake within " + timeoutMs + "ms", null);
            }
            // Sleeps at most the time left, e.g. with a 250 ms interval, deadline 9000 and now
            // 8900, it sleeps 100 ms.
            sleep.invoke(Math.min(this.handshakePollIntervalMs, deadlineMs - nowMs));
        }
    }

    /**
     * Wall-clock time in milliseconds.
     */
    public static long currentTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread for ms and returns Unit; InterruptedException reaches the caller.
     */
    public static Unit sleepMillis(long ms) throws InterruptedException {
        Thread.sleep(ms);
        return Unit.INSTANCE;
    }
}
