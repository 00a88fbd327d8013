/*
 * Picks the IP address an engine uses to reach the server. selectBootstrapEndpointIp tries, in
 * order, the first configured bootstrap IP, then the host itself when it is already a numeric IPv4
 * or IPv6 literal, and last a lookup through the given BootstrapResolver. The lookup is refused
 * outright for non-private full-tunnel or strict-DNS sessions, and resolution failures surface as
 * BootstrapResolutionException. The literal checks are private helpers used only by that method.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import com.obvoro.client.tunnel.config.ObvoroRuntimeBundle;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import kotlin.text.Regex;

public final class EngineAdapterKt {

    private static final Regex BOOTSTRAP_IPV4_PATTERN = new Regex("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

    private static final boolean isNumericIpLiteral(String str) {
        return isNumericIpv4Literal(str) || isNumericIpv6Literal(str);
    }

    private static final boolean isNumericIpv4Literal(String str) {
        String trimmed = StringsKt.trim(str).toString();
        if (BOOTSTRAP_IPV4_PATTERN.matches(trimmed)) {
            List parts = StringsKt.split(trimmed, new char[]{'.'}, false, 0);
            if (!parts.isEmpty()) {
                Iterator it = parts.iterator();
                while (it.hasNext()) {
                    Number octet = StringsKt.toIntOrNull((String) it.next());
                    if (octet == null) {
                        return false;
                    }
                    int intValue = octet.intValue();
                    if (intValue < 0 || intValue >= 256) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static final boolean isNumericIpv6Literal(String str) {
        String trimmed = StringsKt.trim(str).toString();
        // Strings without a colon, or with a zone id, prefix length, bracket or URL scheme, are
        // rejected before InetAddress is asked; for example fe80::1%wlan0 returns false here.
        if (!StringsKt.contains(trimmed, ':', false) || StringsKt.contains(trimmed, '%', false) || StringsKt.contains(trimmed, '/', false) || StringsKt.contains(trimmed, '[', false) || StringsKt.contains(trimmed, ']', false) || StringsKt.contains(trimmed, "://", false)) {
            return false;
        }
        Object result;
        try {
            // Any parse failure becomes false, and so does a string that parses to an IPv4
            // address.
            result = Boolean.valueOf(InetAddress.getByName(trimmed) instanceof Inet6Address);
        } catch (Throwable th) {
            result = new kotlin.Result.Failure(th);
        }
        if (result instanceof kotlin.Result.Failure) {
            result = Boolean.FALSE;
        }
        return ((Boolean) result).booleanValue();
    }

    public static final String selectBootstrapEndpointIp(ObvoroRuntimeBundle bundle, BootstrapResolver resolver) {
        // A configured bootstrap IP is returned without further checks; only the first entry is
        // used.
        String bootstrapIp = (String) CollectionsKt.firstOrNull(bundle.getServer().getBootstrapIps());
        if (bootstrapIp != null) {
            return bootstrapIp;
        }
        String host = bundle.getServer().getHost();
        // Surrounding brackets are stripped, so a host like [2001:db8::1] is tested as
        // 2001:db8::1.
        String hostLiteral = StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.trim(host).toString(), "["), "]");
        if (isNumericIpLiteral(hostLiteral)) {
            return hostLiteral;
        }
        Boolean leakGuard = bundle.getDns().getLeakGuard();
        // A missing leakGuard counts as on, so strict DNS applies unless plaintext fallback is
        // explicitly allowed.
        boolean leakGuardOn = leakGuard != null ? leakGuard.booleanValue() : true;
        // Strict DNS applies when leak guard is on without plaintext fallback, or when policy demands it
        boolean strictDnsRequired = (leakGuardOn && !Intrinsics.areEqual(bundle.getDns().getAllowPlaintextFallback(), Boolean.TRUE))
                || Intrinsics.areEqual(bundle.getPolicy().getLeakDefense().getStrictDns(), Boolean.TRUE);
        // A non-private full-tunnel or strict-DNS session must carry bootstrap IPs; this throws
        // before any lookup happens.
        if (!bundle.isPrivateProfile() && (Intrinsics.areEqual(bundle.getRouting().getMode(), "full_tunnel") || strictDnsRequired)) {
            throw new BootstrapResolutionException("server.bootstrap_ips is required before starting a full-tunnel or strict-DNS Android session", null);
        }
        List<String> resolved;
        try {
            // The raw host is resolved here, not the bracket-stripped literal.
            resolved = resolver.resolve(bundle.getServer().getHost());
        } catch (BootstrapResolutionException e) {
            // For private profiles, any resolver failure is replaced by a generic message without
            // a cause, so the underlying error is not attached.
            if (bundle.isPrivateProfile()) {
                throw new BootstrapResolutionException("private_profile_endpoint_resolution_failed", null);
            }
            throw e;
        } catch (Exception e) {
            if (bundle.isPrivateProfile()) {
                throw new BootstrapResolutionException("private_profile_endpoint_resolution_failed", null);
            }
            // For non-private profiles, other failures are wrapped with their original cause
            // attached.
            throw new BootstrapResolutionException("Unable to resolve bootstrap endpoint", e);
        }
        String resolvedIp = (String) CollectionsKt.firstOrNull(resolved);
        if (resolvedIp != null) {
            return resolvedIp;
        }
        // An empty result list also fails: a resolver that returns no entries leads to this
        // exception, for private profiles as well.
        throw new BootstrapResolutionException("Unable to resolve bootstrap endpoint", null);
    }
}
