/*
 * Turns a runtime bundle and an already resolved server address into an Xray JSON config string,
 * returned with that address as the bootstrap endpoint. compile validates the bundle and sends
 * private WireGuard profiles to a minimal config with one tun inbound and one catch-all rule;
 * every other bundle gets a proxy outbound (VLESS with Reality, or amneziawg) plus DNS, routing
 * and stats sections. Domestic bypass matchers are computed once and fed to both the outbound list
 * and the routing rules. DNS servers are chosen from filtering groups, secure servers, plain
 * servers or a fixed default, and plain IPs must map to a known DoH URL. The only state is the
 * injected geo readiness check and two fixed lookup tables.
 */
package com.obvoro.client.tunnel.config

import com.obvoro.client.tunnel.engine.ANDROID_XRAY_PROTECTED_PROBE_HOSTS
import org.json.JSONArray
import org.json.JSONObject

/**
 * geoRuleSetsReady decides whether a bundle's geo rule sets may be used; the default rejects every
 * set, so geo rules are dropped unless a caller injects a real check.
 */
class XrayConfigCompiler(
    private val geoRuleSetsReady: (ObvoroGeoRuleSets) -> Boolean = { false },
) : XrayConfigCompiling {

    // Validation runs before anything else, and the WireGuard check comes before the protocol
    // switch, so a private WireGuard bundle never reaches the exception below. A non-private
    // WireGuard bundle falls through and throws unless usesAwgRoutingCore is true.
    override fun compile(bundle: ObvoroRuntimeBundle, serverAddress: String): CompiledXrayConfig {
        bundle.validateExecutionLane()
        if (bundle.isPrivateProfile && bundle.protocol == "wireguard") {
            return compilePrivateWireGuard(bundle, serverAddress)
        }
        // Both branches tag the outbound "proxy", which the routing rules and the catch-all rule
        // target by name; "xray.reality" wins even when usesAwgRoutingCore is also true.
        val proxyOutbound = when {
            bundle.protocol == "xray.reality" -> buildRealityOutbound(bundle, serverAddress)
            bundle.usesAwgRoutingCore -> {
                JSONObject()
                    .put("protocol", "amneziawg")
                    .put("tag", "proxy")
                    .put("settings", AwgConfigMapper().outboundSettings(bundle, serverAddress))
            }
            else -> throw RuntimeBundleException("XrayConfigCompiler requires xray.reality or signed Smart AWG bundles")
        }
        // The same matchers decide whether a "direct" outbound is added and which direct rules are
        // written, so both parts see identical input.
        val matchers = buildDomesticBypassMatchers(bundle.routing)
        val outbounds = buildOutbounds(bundle, proxyOutbound, matchers, serverAddress)
        // The inbound tag "tun" is what the port-53 DNS rule matches on; the MTU comes from the
        // bundle policy.
        val tunInbound = JSONObject()
            .put("tag", "tun")
            .put("port", 0)
            .put("protocol", "tun")
            .put(
                "settings",
                JSONObject()
                    .put("name", "tunnel0")
                    .put("MTU", bundle.policy.mtu)
                    .put("userLevel", 8),
            )
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")).apply {
                // In smart_tunnel mode sniffed hostnames are used only for routing, so domain
                // rules can match while the connection keeps its original destination address.
                if (bundle.routing.mode == "smart_tunnel") {
                    put("routeOnly", true)
                }
            })
        // Runs before the config is built, so an invalid DNS setup throws before any JSON exists.
        val resolvedDnsServers = resolveDnsServers(bundle)
        // Private profiles get log level "none" and all others "warning"; DNS queries are limited
        // to IPv4 answers.
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", if (bundle.isPrivateProfile) "none" else "warning"))
            .put(
                "dns",
                JSONObject()
                    .put("tag", "dns-in")
                    .put("queryStrategy", "UseIPv4")
                    .put("servers", JSONArray(resolvedDnsServers.map(::toXrayDnsServer)))
                    .apply {
                        bundle.dns.filtering?.let { filtering ->
                            put("enableParallelQuery", false)
                            put(
                                "hosts",
                                JSONObject().apply {
                                    // Only the first secure server of each group is pinned,
                                    // first() throws on a group with no secure servers, and a
                                    // later group with the same host replaces an earlier one.
                                    filtering.resolverGroups.forEach { group ->
                                        put(
                                            java.net.URI(group.secureServers.first()).host,
                                            JSONArray(group.bootstrapServers),
                                        )
                                    }
                                },
                            )
                        }
                    },
            )
            .put("routing", buildRoutingConfig(bundle, matchers))
            .put("inbounds", JSONArray().put(tunInbound))
            .put("outbounds", outbounds)
            .put("stats", JSONObject())
            .put(
                "policy",
                JSONObject().put(
                    "system",
                    JSONObject()
                        .put("statsOutboundUplink", true)
                        .put("statsOutboundDownlink", true),
                ),
            )

        // The bootstrap endpoint is the address passed in, not a value read from the bundle.
        return CompiledXrayConfig(
            bootstrapEndpointIp = serverAddress,
            configJson = config.toString(),
        )
    }

    // Builds a config with no DNS section and a single rule that sends all tun traffic to the
    // "proxy" tag; a private bundle without a wireguard block is rejected.
    private fun compilePrivateWireGuard(bundle: ObvoroRuntimeBundle, serverAddress: String): CompiledXrayConfig {
        val wireguard = bundle.wireguard ?: throw RuntimeBundleException("private_profile_invalid")
        val endpointHost = if (':' in serverAddress) "[$serverAddress]" else serverAddress
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "none"))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("tag", "tun")
                        .put("port", 0)
                        .put("protocol", "tun")
                        .put(
                            "settings",
                            JSONObject()
                                .put("name", "tunnel0")
                                .put("MTU", bundle.policy.mtu)
                                .put("userLevel", 8),
                        ),
                ),
            )
            .put("outbounds", JSONArray().put(wireguard.outbound("$endpointHost:${bundle.server.port}", bundle.policy.mtu)))
            .put(
                "routing",
                JSONObject()
                    .put("domainStrategy", "AsIs")
                    .put("rules", JSONArray().put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("tun")).put("outboundTag", "proxy"))),
            )
            .put("stats", JSONObject())
            .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
        return CompiledXrayConfig(serverAddress, config.toString())
    }

    // Order is proxy, dns-out, optional direct, optional fragment-out, then bootstrap-protected;
    // keeping proxy first makes it the outbound Xray uses when no rule matches.
    private fun buildOutbounds(
        bundle: ObvoroRuntimeBundle,
        proxyOutbound: JSONObject,
        matchers: DomesticBypassMatchers,
        serverAddress: String,
    ): JSONArray {
        // DNS queries captured from the tun on port 53 are sent here and re-issued over TCP.
        val dnsOutbound = JSONObject()
            .put("protocol", "dns")
            .put("settings", JSONObject().put("rewriteNetwork", "tcp"))
            .put("tag", "dns-out")
        // A plain freedom outbound that no routing rule in this config targets; it is always
        // appended last.
        val bootstrapOutbound = freedomOutbound("bootstrap-protected")
        return JSONArray()
            .put(proxyOutbound)
            .put(dnsOutbound)
            .apply {
                // "direct" exists only when some direct matcher or a local site rule needs it.
                if (matchers.hasAny() || bundle.localSiteRules?.createsDirectPath == true) {
                    put(freedomOutbound("direct"))
                }
                // Taken straight from bundle.xray, so it is added whenever that block has a
                // fragment, and its tag is what dialerProxy in the stream settings refers to.
                bundle.xray?.fragment?.let { put(fragmentFreedomOutbound(it, serverAddress)) }
            }
            .put(bootstrapOutbound)
    }

    // Requires the xray block, normalizes the transport, checks the flow against the normalized
    // transport, and only then normalizes the fragment, which depends on both flow and transport.
    private fun buildRealityOutbound(bundle: ObvoroRuntimeBundle, serverAddress: String): JSONObject {
        val xray = bundle.xray ?: throw RuntimeBundleException("xray runtime block is required for xray.reality")
        val normalizedTransport = normalizeXrayTransport(
            network = xray.transport.network,
            mode = xray.transport.mode,
            path = xray.transport.path,
            serviceName = xray.transport.serviceName,
            multiMode = xray.transport.multiMode,
        )
        validateXrayFlow(xray.flow, normalizedTransport)
        // The copy carries the normalized transport and fragment, so stream settings never see the
        // raw bundle values.
        val normalizedRuntime = xray.copy(
            transport = normalizedTransport,
            fragment = xray.fragment?.let { fragment ->
                normalizeXrayFragment(fragment.packets, fragment.length, fragment.interval, xray.flow, normalizedTransport)
            },
        )
        // A single VLESS user keyed by the runtime UUID; VLESS expects encryption "none".
        val user = JSONObject()
            .put("id", normalizedRuntime.uuid)
            .put("flow", normalizedRuntime.flow)
            .put("encryption", "none")
        return JSONObject()
            .put("protocol", "vless")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject()
                            .put("address", serverAddress)
                            .put("port", bundle.server.port)
                            .put("users", JSONArray().put(user)),
                    ),
                ),
            )
            .put("streamSettings", buildStreamSettings(normalizedRuntime))
            .put("tag", "proxy")
    }

    // Xray matches rules top to bottom and stops at the first hit, so order matters: DoH
    // hostnames, the DNS module's own traffic, port-53 capture, probe hosts, local site rules,
    // smart tunnel matchers, then a catch-all.
    private fun buildRoutingConfig(bundle: ObvoroRuntimeBundle, matchers: DomesticBypassMatchers): JSONObject {
        val rules = JSONArray()
        // Keeps the filtering resolvers' hostnames on the proxy even when later rules would send
        // them direct.
        bundle.dns.filtering?.let { filtering ->
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("outboundTag", "proxy")
                    .put(
                        "domain",
                        JSONArray(filtering.resolverGroups.map { group -> "full:${java.net.URI(group.secureServers.first()).host}" }),
                    ),
            )
        }
        // Queries issued by the DNS module, tagged "dns-in", go through the proxy.
        rules.put(
            JSONObject()
                .put("type", "field")
                .put("outboundTag", "proxy")
                .put("inboundTag", JSONArray().put("dns-in")),
        )
        // Plain DNS from apps on port 53, TCP or UDP, is handed to the DNS outbound instead of
        // leaving as ordinary traffic.
        rules.put(
            JSONObject()
                .put("type", "field")
                .put("outboundTag", "dns-out")
                .put("inboundTag", JSONArray().put("tun"))
                .put("network", "tcp,udp")
                .put("port", "53"),
        )
        // The protected probe hosts are pinned to the proxy before any local or domestic rule can
        // send them direct.
        if (bundle.requiresProtectedConnectedProof) {
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("outboundTag", "proxy")
                    .put(
                        "domain",
                        JSONArray(
                            ANDROID_XRAY_PROTECTED_PROBE_HOSTS.map { host -> "full:$host" },
                        ),
                    ),
            )
        }
        bundle.localSiteRules?.rules?.forEach { rule ->
            val outbound = if (rule.action == "vpn") "proxy" else "direct"
            listOf(
                "domain" to rule.domains.map { "full:$it" },
                "domain" to rule.domainSuffixes.map { "domain:$it" },
                "ip" to rule.ipCidrs,
            ).forEach { (key, values) ->
                if (values.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("outboundTag", outbound)
                            .put(key, JSONArray(values)),
                    )
                }
            }
        }
        // In "only_selected" mode unmatched traffic goes direct, in every other mode it goes to
        // the proxy.
        val defaultOutbound = if (bundle.localSiteRules?.mode == "only_selected") "direct" else "proxy"

        // Only smart_tunnel adds domestic matchers and geo rules; other modes skip straight to the
        // catch-all below.
        if (bundle.routing.mode == "smart_tunnel") {
            // Proxy geosite categories come before every direct matcher, so a domain in both goes
            // to the proxy.
            matchers.geo?.proxyGeosite?.takeIf { it.isNotEmpty() }?.let { selectedGeosite ->
                rules.put(
                    JSONObject()
                        .put("type", "field")
                        .put("outboundTag", "proxy")
                        .put("domain", JSONArray(selectedGeosite.map { "geosite:$it" })),
                )
            }
            // Bundle-supplied Xray rules replace the generated domain and IP matchers; when they
            // exist those lists are empty anyway.
            if (matchers.xrayDirectRules.isNotEmpty()) {
                matchers.xrayDirectRules.forEach { rule ->
                    rules.put(rule.toXrayRoutingRuleObject())
                }
            } else {
                if (matchers.domains.length() > 0) {
                    rules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("outboundTag", "direct")
                            .put("domain", matchers.domains),
                    )
                }
                if (matchers.ipCidrs.length() > 0) {
                    rules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("outboundTag", "direct")
                            .put("ip", matchers.ipCidrs),
                    )
                }
            }
            // Geo direct rules are present only if the readiness check accepted the rule sets.
            matchers.geo?.let { geo ->
                if (geo.directGeosite.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("outboundTag", "direct")
                            .put("domain", JSONArray(geo.directGeosite.map { "geosite:$it" })),
                    )
                }
                if (geo.directGeoip.isNotEmpty()) {
                    rules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("outboundTag", "direct")
                            .put("ip", JSONArray(geo.directGeoip.map { "geoip:$it" })),
                    )
                }
            }
            // Catch-all for all TCP and UDP traffic that nothing above matched.
            rules.put(
                JSONObject()
                    .put("type", "field")
                    .put("outboundTag", defaultOutbound)
                    .put("network", "tcp,udp"),
            )
            // IP matchers need the destination resolved before routing can apply them.
            val domainStrategy = if (matchers.hasIpCidrMatchers() ||
                bundle.localSiteRules?.rules?.any { rule -> rule.ipCidrs.isNotEmpty() } == true
            ) {
                "IPOnDemand"
            } else {
                "AsIs"
            }
            return JSONObject()
                .put("domainStrategy", domainStrategy)
                .put("rules", rules)
        }

        // Outside smart_tunnel only the DNS, probe and local site rules precede this catch-all.
        rules.put(
            JSONObject()
                .put("type", "field")
                .put("outboundTag", defaultOutbound)
                .put("network", "tcp,udp"),
        )

        // Domains are resolved on demand only when some local rule matches by IP; otherwise
        // resolution happens only when no domain rule matched.
        return JSONObject()
            .put(
                "domainStrategy",
                if (bundle.localSiteRules?.rules?.any { rule -> rule.ipCidrs.isNotEmpty() } == true) "IPOnDemand" else "IPIfNonMatch",
            )
            .put("rules", rules)
    }

    // Freedom outbounds resolve domains to IPv4 before connecting.
    private fun freedomOutbound(tag: String): JSONObject {
        return JSONObject()
            .put("protocol", "freedom")
            .put("settings", JSONObject().put("domainStrategy", "UseIPv4"))
            .put("tag", tag)
    }

    private fun fragmentFreedomOutbound(fragment: XrayRuntimeFragment, serverAddress: String): JSONObject {
        val domainStrategy = when {
            ':' in serverAddress -> "UseIPv6"
            else -> "UseIPv4"
        }
        return JSONObject()
            .put("protocol", "freedom")
            .put(
                "settings",
                JSONObject()
                    .put("domainStrategy", domainStrategy)
                    .put(
                        "fragment",
                        JSONObject()
                            .put("packets", fragment.packets)
                            .put("length", fragment.length)
                            .put("interval", fragment.interval),
                    ),
            )
            .put("tag", "fragment-out")
    }

    // Reality settings always carry server name, fingerprint, public key and short ID; spiderX and
    // alpn are added only when set.
    private fun buildStreamSettings(runtime: XrayRuntime): JSONObject {
        val realitySettings = JSONObject()
            .put("serverName", runtime.serverName)
            .put("fingerprint", runtime.fingerprint)
            .put("publicKey", runtime.publicKey)
            .put("shortId", runtime.shortId)
        if (!runtime.spiderX.isNullOrBlank()) {
            realitySettings.put("spiderX", runtime.spiderX)
        }
        if (runtime.alpn.isNotEmpty()) {
            realitySettings.put("alpn", JSONArray(runtime.alpn))
        }

        return JSONObject()
            .put("network", runtime.transport.network)
            .put("security", "reality")
            .put("realitySettings", realitySettings)
            .apply {
                // Only xhttp and grpc get a transport block; any other network gets none.
                when (runtime.transport.network) {
                    "xhttp" -> put(
                        "xhttpSettings",
                        JSONObject()
                            .put("mode", runtime.transport.mode)
                            .put("path", runtime.transport.path),
                    )
                    "grpc" -> put(
                        "grpcSettings",
                        JSONObject()
                            .put("serviceName", runtime.transport.serviceName)
                            .put("multiMode", runtime.transport.multiMode),
                    )
                }
                // A fragment makes the proxy dial through the "fragment-out" outbound, so
                // fragmentation applies to the connection to the server.
                if (runtime.fragment != null) {
                    put(
                        "sockopt",
                        JSONObject().put("dialerProxy", "fragment-out"),
                    )
                }
            }
    }

    // Returns empty matchers when no bypass applies, only the bundle's Xray rules when it has any,
    // and otherwise normalized domain and CIDR lists; in all three cases geo sets are attached
    // only after passing the readiness check.
    private fun buildDomesticBypassMatchers(routing: ObvoroRuntimeRouting): DomesticBypassMatchers {
        val domains = JSONArray()
        val ipCidrs = JSONArray()
        if (!routing.hasDomesticBypass()) {
            return DomesticBypassMatchers(domains, ipCidrs)
        }

        // Geo rule sets are only used when the readiness check accepts them.
        val geoRuleSets = routing.geoRuleSets?.takeIf(geoRuleSetsReady)

        if (routing.xrayRoutingRules.isNotEmpty()) {
            return DomesticBypassMatchers(
                domains,
                ipCidrs,
                xrayDirectRules = routing.xrayRoutingRules,
                geo = geoRuleSets,
            )
        }

        // Suffixes are trimmed, stripped of one leading dot and lowercased: " .Example.COM" gives
        // "domain:example.com", and blanks are dropped before dedup.
        routing.domesticDomainSuffixes
            .mapNotNull(::domainMatcherForSuffix)
            .distinct()
            .forEach { matcher -> domains.put(matcher) }

        // Exception hosts become "domain:" matchers in the same direct list as the suffixes.
        routing.domesticExceptionHosts
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { host -> domains.put("domain:$host") }

        // CIDRs are trimmed, lowercased, blank-filtered and deduplicated, so "2001:DB8::/32" and
        // "2001:db8::/32" become one entry.
        routing.domesticIpCidrs
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { cidr -> ipCidrs.put(cidr) }

        return DomesticBypassMatchers(domains, ipCidrs, geo = geoRuleSets)
    }

    // A null or false domesticBypassDefault disables the bypass; otherwise it applies if there are
    // Xray rules or any non-blank entry.
    private fun ObvoroRuntimeRouting.hasDomesticBypass(): Boolean {
        if (domesticBypassDefault != true) {
            return false
        }
        if (xrayRoutingRules.isNotEmpty()) {
            return true
        }
        return domesticDomainSuffixes.any { it.trim().removePrefix(".").isNotEmpty() } ||
            domesticExceptionHosts.any { it.trim().isNotEmpty() } ||
            domesticIpCidrs.any { it.trim().isNotEmpty() }
    }

    // Only one leading dot is removed, so "..a" becomes "domain:.a"; blank input returns null and
    // is skipped.
    private fun domainMatcherForSuffix(suffix: String): String? {
        val normalized = suffix.trim().removePrefix(".").lowercase()
        if (normalized.isEmpty()) {
            return null
        }
        return "domain:$normalized"
    }

    // Both defaults have entries in the DoH table below, so they pass the conversion in
    // toXrayDnsServer.
    private val defaultDnsServers = listOf("1.1.1.1", "9.9.9.9")

    // Plain resolver IPs are accepted only if listed here, and each is replaced by its DoH URL.
    private val namedDohResolverByBootstrapIp = mapOf(
        "1.1.1.1" to "https://cloudflare-dns.com/dns-query",
        "1.0.0.1" to "https://cloudflare-dns.com/dns-query",
        "2606:4700:4700::1111" to "https://cloudflare-dns.com/dns-query",
        "2606:4700:4700::1001" to "https://cloudflare-dns.com/dns-query",
        "9.9.9.9" to "https://dns.quad9.net/dns-query",
        "149.112.112.112" to "https://dns.quad9.net/dns-query",
        "77.88.8.8" to "https://common.dot.dns.yandex.net/dns-query",
        "77.88.8.1" to "https://common.dot.dns.yandex.net/dns-query",
    )

    // Order of precedence: the active filtering group, then secure servers, then plain servers,
    // then the defaults.
    private fun resolveDnsServers(bundle: ObvoroRuntimeBundle): List<String> {
        // An index outside the group list, negative included, throws; the group's secure servers
        // are returned as given, untrimmed.
        bundle.dns.filtering?.let { filtering ->
            val activeGroup = filtering.resolverGroups.getOrNull(bundle.dns.filteringGroupIndex)
                ?: throw RuntimeBundleException("dns.filtering active group is invalid")
            return activeGroup.secureServers
        }
        // Trimmed, blank-filtered and deduplicated without regard to case, keeping the first
        // spelling.
        val normalizedSecureServers = bundle.dns.secureServers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        if (normalizedSecureServers.isNotEmpty()) {
            return normalizedSecureServers
        }
        val normalizedServers = bundle.dns.servers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        if (normalizedServers.isNotEmpty()) {
            return normalizedServers
        }
        // Defaults are allowed only when leakGuard is explicitly false or allowPlaintextFallback
        // is true; a null leakGuard counts as enabled, so a bundle with no servers and both flags
        // null throws.
        if ((bundle.dns.leakGuard != false) && (bundle.dns.allowPlaintextFallback != true)) {
            throw RuntimeBundleException("dns.servers are required when strict DNS leak guard is enabled")
        }
        return defaultDnsServers
    }

    // Anything containing "://" passes unchanged; any other value must be an exact key of the DoH
    // table, or compilation fails even when leak guard is off.
    private fun toXrayDnsServer(server: String): String {
        val normalized = server.trim()
        if (normalized.contains("://")) {
            return normalized
        }
        return namedDohResolverByBootstrapIp[normalized]
            ?: throw RuntimeBundleException(
                "dns.servers direct resolver must have a named DoH mapping for Xray leak-guard DNS",
            )
    }

    // Copies a bundle rule's type and outbound tag; the domain and ip keys are written only when
    // their lists are non-empty.
    private fun ObvoroXrayRoutingRule.toXrayRoutingRuleObject(): JSONObject {
        val rule = JSONObject()
            .put("type", type)
            .put("outboundTag", outboundTag)
        if (domain.isNotEmpty()) {
            rule.put("domain", JSONArray(domain))
        }
        if (ip.isNotEmpty()) {
            rule.put("ip", JSONArray(ip))
        }
        return rule
    }
}
