/*
 * Turns CIDR strings into canonical VpnRoute values, converts them to inclusive BigInteger ranges
 * for overlap, containment and subtraction tests, and turns leftover ranges back into minimal
 * aligned CIDR blocks. planVpnRoutesForLocalBypass either lists overlapping local-network blocks
 * as exclusions or carves them out of the included routes.
 * dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder derives host routes for DNS servers and
 * checks them against a plan with coversHostRoute. appliedVpnNetworkSettingsFrom then splits a
 * finished plan into per-family string lists.
 */
package com.obvoro.client.tunnel.engine

import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import kotlin.math.min

private const val IPV4_BITS = 32

private const val IPV6_BITS = 128

private val ONE: BigInteger = BigInteger.ONE

/**
 * Each entry is run through parseVpnRouteCidr whenever explicit network hosts are allowed, so
 * every entry must parse as a CIDR or planning throws.
 */
private val LOCAL_NETWORK_BYPASS_CIDRS = listOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
)

private val IPV4_ROUTE_LITERAL_PATTERN = Regex("")

internal fun appliedVpnNetworkSettingsFrom(
    routePlan: VpnRoutePlan,
    dnsServers: List<String>,
    dnsServerRouteWorkaroundEnabled: Boolean,
    diagnosticsOnlyOverrides: List<VpnRoute> = emptyList(),
): AppliedVpnNetworkSettings {
    // Overrides are only rendered as strings for reporting here; they are not merged into the
    // plan's route lists.
    val diagnosticsOnlyPrefixes = diagnosticsOnlyOverrides.map(VpnRoute::toDiagnosticsRouteString)
    // Arguments are positional, so their order must match the AppliedVpnNetworkSettings
    // constructor. A route whose familyBits is neither 32 nor 128 would appear in none of the four
    // route lists.
    return AppliedVpnNetworkSettings(
        dnsServers,
        diagnosticsOnlyPrefixes,
        routePlan.includedRoutes.filter { it.familyBits == IPV4_BITS }.map(VpnRoute::toDiagnosticsRouteString),
        routePlan.excludedRoutes.filter { it.familyBits == IPV4_BITS }.map(VpnRoute::toDiagnosticsRouteString),
        routePlan.includedRoutes.filter { it.familyBits == IPV6_BITS }.map(VpnRoute::toDiagnosticsRouteString),
        routePlan.excludedRoutes.filter { it.familyBits == IPV6_BITS }.map(VpnRoute::toDiagnosticsRouteString),
        dnsServerRouteWorkaroundEnabled,
    )
}

internal fun VpnRoutePlan.withoutExactHostExclusionsFor(
    overrides: List<VpnRoute>,
): VpnRoutePlan {
    if (overrides.isEmpty() || excludedRoutes.isEmpty()) {
        return this
    }

    // Matching is by canonical address/prefix text. A broader exclusion that merely contains an
    // override is kept.
    val overrideRoutes = overrides.mapTo(linkedSetOf(), VpnRoute::toDiagnosticsRouteString)
    val filteredExcludedRoutes = excludedRoutes.filterNot { route ->
        route.toDiagnosticsRouteString() in overrideRoutes
    }
    // When nothing was removed, the receiver is returned instead of a copy.
    if (filteredExcludedRoutes.size == excludedRoutes.size) {
        return this
    }
    return copy(excludedRoutes = filteredExcludedRoutes)
}

internal fun planVpnRoutesForLocalBypass(
    includedRoutes: List<String>,
    allowExplicitNetworkHosts: Boolean,
    bypassLanAndLocalNetworks: Boolean,
): VpnRoutePlan {
    val parsedRoutes = includedRoutes.map { route ->
        parseVpnRouteCidr(route)
    }
    if (!allowExplicitNetworkHosts) {
        return VpnRoutePlan(
            includedRoutes = parsedRoutes,
            excludedRoutes = emptyList(),
        )
    }

    // Only bypass blocks of a family present among the includes, and overlapping at least one
    // include, are kept. An IPv4-only plan therefore gets no IPv6 exclusions.
    val includedFamilies = parsedRoutes.mapTo(linkedSetOf(), VpnRoute::familyBits)
    val bypassRoutes = LOCAL_NETWORK_BYPASS_CIDRS
        .map(::parseVpnRouteCidr)
        .filter { it.familyBits in includedFamilies }
        .filter { full ->
            parsedRoutes.any { included ->
                included.overlaps(full)
            }
        }
    // With LAN bypass on, the blocks are handed on as excluded routes. Otherwise they are
    // subtracted from each include, so the resulting plan needs no exclusions at all.
    if (bypassLanAndLocalNetworks) {
        return VpnRoutePlan(
            includedRoutes = parsedRoutes,
            excludedRoutes = bypassRoutes,
        )
    }

    val durableIncludes = buildList {
        parsedRoutes.forEach { included ->
            addAll(subtractLocalBypassRoutes(included, bypassRoutes))
        }
    }

    return VpnRoutePlan(
        includedRoutes = durableIncludes,
        excludedRoutes = emptyList(),
    )
}

internal fun dnsServerRouteWorkaroundRoutesForAndroidVpnBuilder(
    dnsServers: List<String>,
    allowExplicitNetworkHosts: Boolean,
    policyPlan: VpnRoutePlan? = null,
): List<VpnRoute> {
    // Deduplicates by canonical route string and keeps the first occurrence. The add sits last in
    // the condition, so only routes that pass the policy test are recorded.
    val seenRoutes = linkedSetOf<String>()
    return dnsServers
        .map(String::trim)
        .mapNotNull { rawAddress ->
            val workaroundRoute = when {
                // Entries that are neither IPv4 nor IPv6 literals, such as host names, map to null
                // and are dropped.
                rawAddress.isIpv4RouteLiteral() -> parseVpnRouteCidr("$rawAddress/32")
                rawAddress.isIpv6RouteLiteral() -> parseVpnRouteCidr("$rawAddress/128")
                else -> null
            }
            // A route is kept when explicit hosts are allowed, or when a plan is given that does
            // not already cover the host. With neither, the result is empty.
            workaroundRoute?.takeIf { route ->
                val shouldIncludeForExplicitPolicy = allowExplicitNetworkHosts
                (shouldIncludeForExplicitPolicy ||
                    policyPlan != null && !policyPlan.coversHostRoute(route)) &&
                    seenRoutes.add(route.toDiagnosticsRouteString())
            }
        }
}

internal fun shouldApplySamsungDnsServerRouteWorkaround(
    primaryDns: String?,
    secondaryDns: String?,
): Boolean {
    // Trims and lowercases the value before comparing it with two fixed names. A null value yields
    // false.
    fun requiresOemDnsHostRouteWorkaround(rawDnsServer: String?): Boolean {
        val normalized = rawDnsServer
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return false
        return normalized == "samsung" ||
            normalized == "vivo"
    }

    return requiresOemDnsHostRouteWorkaround(primaryDns) ||
        requiresOemDnsHostRouteWorkaround(secondaryDns)
}

private fun VpnRoute.toDiagnosticsRouteString(): String = "$address/$prefixLength"

internal fun VpnRoutePlan.coversHostRoute(route: VpnRoute): Boolean {
    val routeRange = route.toRange()
    val allowPrefixLength = includedRoutes
        .asSequence()
        .filter { it.familyBits == route.familyBits }
        .filter { it.containsRange(routeRange) }
        .maxOfOrNull(VpnRoute::prefixLength)
        ?: return false
    val denyPrefixLength = excludedRoutes
        .asSequence()
        .filter { it.familyBits == route.familyBits }
        .filter { it.containsRange(routeRange) }
        .maxOfOrNull(VpnRoute::prefixLength)
    return denyPrefixLength == null || allowPrefixLength > denyPrefixLength
}

private fun VpnRoute.overlaps(other: VpnRoute): Boolean {
    val leftRange = toRange()
    val rightRange = other.toRange()
    // Ranges are inclusive at both ends, so two ranges that share a single address count as
    // overlapping.
    return leftRange.familyBits == rightRange.familyBits &&
        leftRange.start <= rightRange.end &&
        rightRange.start <= leftRange.end
}

internal fun parseVpnRouteCidr(cidr: String): VpnRoute {
    val parts = cidr.trim().split(*charArrayOf())
    require(parts.size == 2) { "Invalid route CIDR '$cidr'" }

    val rawAddress = parts[0].trim()
    val addressBytes = parseNumericInetAddress(rawAddress, cidr)
    val familyBits = if (addressBytes is Inet6Address) IPV6_BITS else IPV4_BITS
    // Only ASCII digits are accepted, so signs that toIntOrNull would allow are rejected. The
    // value must then fall within 0..familyBits.
    val prefixLength = parts[1]
        .trim()
        .takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
        ?.toIntOrNull()
        ?: error("Invalid route prefix '$cidr'")
    require(prefixLength in 0..familyBits) { "Invalid route prefix '$cidr'" }

    val canonicalRouteAddress = VpnRoute(
        address = addressBytes.hostAddress ?: rawAddress,
        prefixLength = prefixLength,
    ).toRange()
        .start
        .toInetAddressString(familyBits)
    // IPv4-mapped IPv6 addresses are formatted as IPv4, so the prefix is rebased to 32 bits.
    val exportedPrefixLength = if (familyBits == IPV6_BITS && ':' !in canonicalRouteAddress) {
        prefixLength - 96
    } else {
        prefixLength
    }
    return VpnRoute(canonicalRouteAddress, exportedPrefixLength)
}

private fun VpnRoute.toRange(): RouteRange {
    val addressBytes = parseNumericInetAddress(address, "$address/$prefixLength")
    val familyBits = if (addressBytes is Inet6Address) IPV6_BITS else IPV4_BITS
    val familyMaxValue = ONE.shiftLeft(familyBits).subtract(ONE)
    val suffixBits = familyBits - prefixLength
    val hostMask = if (suffixBits == 0) {
        BigInteger.ZERO
    } else {
        ONE.shiftLeft(suffixBits).subtract(ONE)
    }
    val networkMask = familyMaxValue.xor(hostMask)
    // The signum of 1 reads the bytes as unsigned, so addresses with the top bit set do not become
    // negative.
    val start = BigInteger(1, addressBytes.address).and(networkMask)
    val end = start.add(hostMask)
    return RouteRange(start = start, end = end, familyBits = familyBits)
}

private fun VpnRoute.containsRange(range: RouteRange): Boolean {
    val routeRange = toRange()
    return routeRange.familyBits == range.familyBits &&
        routeRange.start <= range.start &&
        routeRange.end >= range.end
}

// The route lies wholly within the range.
internal fun isRouteWithinRange(range: RouteRange, route: VpnRoute): Boolean {
    val routeRange = route.toRange()
    return routeRange.familyBits == range.familyBits && range.start <= routeRange.start && routeRange.end <= range.end
}

// The range lies wholly inside the route.
internal fun isRouteInsideRange(range: RouteRange, route: VpnRoute): Boolean = route.containsRange(range)

/**
 * Returns up to two pieces, one before and one after the blocked span. A different family or a
 * disjoint range returns the receiver unchanged, and full coverage returns an empty list.
 */
private fun RouteRange.subtract(blockedRange: RouteRange): List<RouteRange> {
    if (familyBits != blockedRange.familyBits || blockedRange.end < start || blockedRange.start > end) {
        return listOf(this)
    }

    val remainingRanges = mutableListOf<RouteRange>()
    if (blockedRange.start > start) {
        remainingRanges += copy(end = blockedRange.start - ONE)
    }
    if (blockedRange.end < end) {
        remainingRanges += copy(start = blockedRange.end + ONE)
    }
    return remainingRanges
}

private fun subtractLocalBypassRoutes(
    included: VpnRoute,
    excluded: List<VpnRoute>,
): List<VpnRoute> {
    return excluded
        .asSequence()
        .filter { it.familyBits == included.familyBits }
        .map { it.toRange() }
        .fold(listOf(included.toRange())) { ranges, exclusion ->
            ranges.flatMap { range -> range.subtract(exclusion) }
        }
        .flatMap(RouteRange::toMinimalCidrs)
}

// Splits the range into the fewest aligned CIDR blocks that cover it exactly.
private fun RouteRange.toMinimalCidrs(): List<VpnRoute> {
    val cidrs = mutableListOf<VpnRoute>()
    var cursor = start
    while (cursor <= end) {
        val remainingSpan = end - cursor + ONE
        val alignedPrefixLength = if (cursor.signum() == 0) {
            familyBits
        } else {
            min(cursor.lowestSetBit, familyBits)
        }
        val spanLogFloor = remainingSpan.bitLength() - 1
        val subnetBits = min(alignedPrefixLength, spanLogFloor)
        cidrs +=
            VpnRoute(
                address = cursor.toInetAddressString(familyBits),
                prefixLength = familyBits - subnetBits,
            )
        cursor += ONE.shiftLeft(subnetBits)
    }
    return cidrs
}

private fun parseNumericInetAddress(
    rawAddress: String,
    routeDescription: String,
): InetAddress {
    val normalizedAddress = rawAddress.trim()
    return when {
        // Bytes are built straight from the octets, so getByAddress performs no lookup.
        normalizedAddress.isIpv4RouteLiteral() -> {
            val addressBytes = normalizedAddress
                .split(*charArrayOf())
                .map { octet -> octet.toInt().toByte() }
                .toByteArray()
            InetAddress.getByAddress(addressBytes)
        }
        normalizedAddress.isIpv6RouteLiteral() -> {
            // Any failure becomes an IllegalArgumentException. Because runCatching is inline, the
            // return inside it exits the whole function.
            runCatching {
                val lookupResult = InetAddress.getByName(normalizedAddress)
                if (lookupResult is Inet6Address) {
                    return lookupResult
                }

                // Wraps an IPv4 result as an IPv4-mapped IPv6 address.
                Inet6Address.getByAddress(
                    null,
                    byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, *lookupResult.address),
                    -1,
                )
            }.getOrElse { error ->
                throw IllegalArgumentException(
                    "Invalid route address '$routeDescription'",
                    error,
                )
            }
        }
        else -> {
            error("Invalid route address '$routeDescription'")
        }
    }
}

internal fun String.isIpv4RouteLiteral(): Boolean {
    return if (!IPV4_ROUTE_LITERAL_PATTERN.matches(this)) {
        false
    } else {
        // Each part must also be an integer in 0..255, which the pattern match alone does not
        // check.
        split(*charArrayOf()).all { octet ->
            val value = octet.toIntOrNull()
            value != null && value in 0..255
        }
    }
}

internal fun String.isIpv6RouteLiteral(): Boolean {
    // Requires a colon and rejects zone-scoped text containing '%'. Validity is then judged by
    // whether java.net.URI accepts the text as a bracketed host.
    if (':' !in this || '%' in this) {
        return false
    }
    return runCatching {
        URI("example://[$this]")
    }.isSuccess
}

private fun BigInteger.toInetAddressString(familyBits: Int): String {
    val byteCount = familyBits / 8
    val rawBytes = toByteArray()
    val normalizedBytes = if (rawBytes.size > byteCount) {
        rawBytes.takeLast(byteCount).toByteArray()
    } else {
        rawBytes
    }
    val paddedBytes = ByteArray(byteCount)
    System.arraycopy(
        normalizedBytes,
        0,
        paddedBytes,
        byteCount - normalizedBytes.size,
        normalizedBytes.size,
    )
    return InetAddress.getByAddress(paddedBytes).hostAddress
        ?: error("Unable to format route address")
}
