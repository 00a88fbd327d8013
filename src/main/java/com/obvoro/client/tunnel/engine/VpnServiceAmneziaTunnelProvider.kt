/*
 * Builds and establishes the Android VPN interface for an AmneziaWG backend config and hands its
 * raw file descriptor to the caller. establish turns the config into VpnService.Builder calls for
 * addresses, DNS, routes, address families and per-app rules. It then opens an
 * AndroidUnderlyingNetworkSession to follow underlying networks, and stores that session in the
 * field only after a descriptor exists; closeUnderlyingNetworkUpdates ends it. The returned int is
 * detached from its ParcelFileDescriptor, so the caller owns it and releases it through
 * closeDetachedFd.
 */
package com.obvoro.client.tunnel.engine

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import com.obvoro.client.tunnel.config.AwgBackendConfig
import unnamed.MetricsLogger
import java.io.IOException
import java.net.InetAddress

class VpnServiceAmneziaTunnelProvider(
    private val vpnService: VpnService,
) : AmneziaTunnelProvider {
    private var underlyingNetworkSession: AndroidUnderlyingNetworkSession? = null

    @Throws(IOException::class)
    override fun closeDetachedFd(fd: Int) {
        // Wraps the raw descriptor back into a ParcelFileDescriptor so that closing it releases
        // the fd that establish detached.
        ParcelFileDescriptor.adoptFd(fd).close()
    }

    override fun closeUnderlyingNetworkUpdates() {
        underlyingNetworkSession?.close()
        underlyingNetworkSession = null
    }

    @Throws(IOException::class)
    override fun establish(config: AwgBackendConfig): Int {
        val builder = vpnService.Builder()
            .setSession(config.sessionName)
            .setMtu(config.mtu)
            .setBlocking(true)
        // Builder.excludeRoute exists only from API 33, so on older devices LAN and local bypass
        // is not planned and excluded routes are skipped.
        val canExcludeRoutes = Build.VERSION.SDK_INT >= 33
        config.interfaceAddresses.forEach { address ->
            val (ip, prefix) = AndroidAmneziaBackendKt.parseCidr(address)
            builder.addAddress(ip as String, (prefix as Number).toInt())
        }
        config.dnsServers.forEach(builder::addDnsServer)
        val routePlan = planVpnRoutesForLocalBypass(
            includedRoutes = config.allowedIps,
            allowExplicitNetworkHosts = config.routing.allowLan,
            bypassLanAndLocalNetworks = canExcludeRoutes,
        )
        // Returns 0 instead of a descriptor when no usable route remains, before any underlying
        // network session is touched.
        if (routePlan.includedRoutes.isEmpty()) {
            MetricsLogger.log("AmneziaWG runtime bundle has no valid IPv4 or IPv6 routes")
            return 0
        }
        // Private profiles skip the DNS server route workaround entirely.
        val dnsRouteWorkaroundRoutes = if (config.isPrivateProfile) {
            emptyList()
        } else {
            dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder(
                dnsServers = config.dnsServers,
                allowExplicitNetworkHosts = shouldApplySamsungDnsServerRouteWorkaround(Build.BRAND, Build.MANUFACTURER),
                policyPlan = routePlan,
            )
        }
        // Drops exact host exclusions that would cancel the DNS workaround routes added below.
        val effectiveRoutePlan = routePlan.withoutExactHostExclusionsFor(dnsRouteWorkaroundRoutes)
        effectiveRoutePlan.includedRoutes.forEach { route ->
            builder.addRoute(route.address, route.prefixLength)
        }
        if (canExcludeRoutes) {
            effectiveRoutePlan.excludedRoutes.forEach { route ->
                builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address), route.prefixLength))
            }
        }
        dnsRouteWorkaroundRoutes.forEach { route ->
            builder.addRoute(route.address, route.prefixLength)
        }
        val familyBypassPolicy = AndroidAmneziaBackendKt.resolveAllowedFamilyBypassPolicy(config.allowedIps)
        if (familyBypassPolicy.allowIpv4Bypass) {
            builder.allowFamily(OsConstants.AF_INET)
        }
        if (familyBypassPolicy.allowIpv6Bypass) {
            builder.allowFamily(OsConstants.AF_INET6)
        }
        builder.applyAndroidAppRuleSet(config.routing, vpnService.applicationContext.packageName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // Stops updates from any earlier session before a new one replaces it.
        underlyingNetworkSession?.close()
        val session = AndroidUnderlyingNetworkSession(vpnService.applicationContext, vpnService)
        builder.setUnderlyingNetworks(session.initialUnderlyingNetworksForBuilder())
        // If establish throws or returns null, the new session is closed so it does not keep
        // running.
        val descriptor: ParcelFileDescriptor = try {
            builder.establish()
                ?: error("VpnService.Builder.establish() returned null for AmneziaWG")
        } catch (error: Throwable) {
            session.close()
            throw error
        }

        return try {
            // After detachFd the int belongs to the caller, so closing the ParcelFileDescriptor
            // through use leaves the tunnel fd open.
            descriptor.use { it.detachFd() }
        } catch (error: Throwable) {
            session.close()
            throw error
        }.also {
            // The session starts and is stored only once a descriptor has been obtained.
            session.start()
            underlyingNetworkSession = session
        }
    }
}
