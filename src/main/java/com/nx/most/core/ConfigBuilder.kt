/*
 * Turns a ServerProfile plus AppSettings into the JSON text of an Xray config. proxy() is called
 * first: it makes the server outbound tagged "proxy", adds any chain outbounds after it, and reads
 * an optional balancer. build then lays down the routing rules in a fixed order: settings-driven
 * rules, then the provider rules, then one catch-all. After that it adds the direct, block and
 * optional dns-out outbounds, the DNS servers, the stats policy and the inbound. buildTest emits
 * only the outbounds, plus a single rule when a balancer exists. Every rule passes through rule()
 * and target(), which pick an explicit tag, the balancer tag or "proxy"; malformed profile data
 * ends in UnsupportedException.
 */
package com.nx.most.core

import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.data.GeoTags
import com.nx.most.data.LogLevel
import com.nx.most.data.Protocol
import com.nx.most.data.ProviderRouting
import com.nx.most.data.RuleAction
import com.nx.most.data.RuleSyntax
import com.nx.most.data.ServerProfile
import com.nx.most.data.Store
import com.nx.most.data.DnsPreset
import com.nx.most.data.udpTransport
import com.nx.most.desktop.DesktopApp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * JSON-конфиг ядра Xray из профиля сервера и настроек: исходящий через сервер
 * (протокол, транспорт, TLS/REALITY), правила маршрутизации, DNS и вход.
 */
object ConfigBuilder {

    /** Профиль, который ядро не может выразить; [message] показывается пользователю. */
    class UnsupportedException(message: String) : Exception(message)

    /** Вход, на котором ядро принимает трафик. */
    sealed interface Inbound {
        /** SOCKS5 на 127.0.0.1:[port]; с [user] — вход по логину и паролю. */
        data class Socks(val port: Int, val user: String? = null, val pass: String? = null) : Inbound

        /** TUN; устройство и маршруты дописывает DesktopConfig.tun. */
        data object Tun : Inbound
    }

    /**
     * Tag of the main server outbound; target() also falls back to it when a rule has no tag and
     * there is no balancer.
     */
    private const val PROXY = "proxy"
    private const val DIRECT = "direct"
    private const val BLOCK = "block"
    /**
     * The same level is written into every outbound user and into the userLevel of both inbound
     * variants, so they stay in line.
     */
    private const val LEVEL = 8

    /**
     * Lenient parser for the JSON fragments stored in profile fields: rawOutbound, chain,
     * balancer, mask and xhttp extra; unknown keys are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Конфиг для замера [Probe.check]: только исходящие сервера, вход и лог дописывает DesktopConfig.probe. */
    fun buildTest(profile: ServerProfile): String {
        val proxy = proxy(profile)
        return buildJsonObject {
            put("outbounds", JsonArray(proxy.outbounds))
            // Without a balancer no routing section is written, and Xray sends traffic to the
            // first outbound, which is "proxy". With a balancer, one catch-all rule points at its
            // balancerTag through target().
            proxy.balancer?.let { b ->
                putJsonObject("routing") {
                    put("balancers", JsonArray(listOf(b)))
                    putJsonArray("rules") { add(rule(network = "tcp,udp", to = proxy)) }
                }
            }
        }.toString()
    }

    /** Полный конфиг подключения через [profile] с правилами из [settings] и профиля провайдера. */
    fun build(profile: ServerProfile, settings: AppSettings, inbound: Inbound, geo: GeoTags): String {
        val proxy = proxy(profile)
        // Resolves the provider routing in effect from the settings, the profile and the current
        // subscription list, then turns it into tunnel rules for the loaded geo files.
        val active = ProviderRouting.active(settings, profile, Store.subscriptions.value)
        val routing = ProviderRouting.tunnel(active, geo)
        val tun = inbound is Inbound.Tun
        // Xray applies the first rule that matches, so order matters. The fixed rules for DNS,
        // IPv6, QUIC and torrents must come before the provider rules, and the catch-all must stay
        // last.
        val rules = buildList {
            // Запросы встроенного DNS идут через сервер.
            add(rule(inbound = "dns", to = proxy))
            // In TUN mode, UDP port 53 coming from the tun inbound goes to the dns-out outbound,
            // which is added only when tun is true (see below), so the core's own DNS answers
            // these queries.
            if (tun) add(rule(inbound = "tun", network = "udp", port = "53", tag = "dns-out"))
            // "::/0" matches every IPv6 destination; when IPv6 is off, all of it goes to the
            // blackhole.
            if (!settings.ipv6) add(rule(ip = listOf("::/0"), tag = BLOCK))
            // Через TCP-сервер QUIC блокируется, и браузер переходит на TCP.
            if (settings.blockQuic && !profile.udpTransport) add(rule(network = "udp", port = "443", tag = BLOCK))
            // Built by hand because rule() has no protocol parameter; it matches only traffic that
            // sniffing recognises as bittorrent.
            if (settings.torrentDirect) add(buildJsonObject {
                put("type", "field")
                putJsonArray("protocol") { add(JsonPrimitive("bittorrent")) }
                put("outboundTag", DIRECT)
            })
            for (r in routing.rules) {
                // PROXY maps to null so that target() picks the balancer when there is one, and
                // "proxy" otherwise.
                val tag = when (r.action) {
                    RuleAction.PROXY -> null
                    RuleAction.DIRECT -> DIRECT
                    RuleAction.BLOCK -> BLOCK
                }
                // Домены и адреса — отдельными правилами: в одном правиле Xray требует совпадения обоих.
                val domains = r.domains.map(RuleSyntax::toXrayDomain).filter { known(it, geo, site = true) }
                val ips = r.ips.filter { known(it, geo, site = false) }
                // If every entry was filtered out, no rule is added, so an empty match list never
                // appears.
                if (domains.isNotEmpty()) add(rule(domains = domains, tag = tag, to = proxy))
                if (ips.isNotEmpty()) add(rule(ip = ips, tag = tag, to = proxy))
            }
            // Без глобального прокси всё, что не попало в правила, идёт напрямую.
            add(rule(network = "tcp,udp", tag = if (routing.globalProxy) null else DIRECT, to = proxy))
        }
        val dns = routing.dns
        // The provider's remote DNS is used only when the user chose the PROVIDER preset and the
        // provider supplies one; in every other case the preset's own address is used.
        val remote = dns.remote?.takeIf { settings.dns == DnsPreset.PROVIDER }?.address ?: settings.dns.address
        return buildJsonObject {
            put("log", log(settings.logLevel))
            putJsonArray("inbounds") { add(inbound(inbound)) }
            putJsonArray("outbounds") {
                // The proxy outbounds go first, so "proxy" is outbounds[0], with the chain
                // outbounds right after it.
                proxy.outbounds.forEach { add(it) }
                add(buildJsonObject {
                    put("tag", DIRECT)
                    put("protocol", "freedom")
                    // When IPv6 is off, direct connections resolve names to IPv4 only.
                    putJsonObject("settings") { put("domainStrategy", if (settings.ipv6) "UseIP" else "UseIPv4") }
                })
                add(buildJsonObject {
                    put("tag", BLOCK)
                    put("protocol", "blackhole")
                })
                if (tun) add(buildJsonObject {
                    put("tag", "dns-out")
                    put("protocol", "dns")
                })
            }
            putJsonObject("routing") {
                // domainStrategy is written only when the strategy has an Xray value; a null value
                // leaves Xray's default in place.
                routing.domainStrategy.xray?.let { put("domainStrategy", it) }
                put("rules", JsonArray(rules))
                // Rules refer to the balancer only through the tag that target() reads from this
                // same object.
                proxy.balancer?.let { put("balancers", JsonArray(listOf(it))) }
            }
            putJsonObject("dns") {
                put("tag", "dns")
                putJsonArray("servers") {
                    // The domestic server entry exists only when the provider defines one; without
                    // it, all queries go to the remote server.
                    dns.domestic?.let { d ->
                        // DNS для сайтов напрямую спрашивается мимо сервера.
                        add(buildJsonObject {
                            put("address", d.address.replaceFirst("https://", "https+local://"))
                            // The domains are those of the DIRECT rules, converted and filtered
                            // with known() just like the routing rules, so this server answers
                            // exactly for sites that go direct.
                            put("domains", JsonArray(routing.rules.filter { it.action == RuleAction.DIRECT }
                                .flatMap { it.domains }.map(RuleSyntax::toXrayDomain)
                                .filter { known(it, geo, site = true) }.map(::JsonPrimitive)))
                            // skipFallback keeps this server from being tried for domains outside
                            // its list.
                            put("skipFallback", true)
                        })
                    }
                    // The remote server is a bare address added last, and it answers all remaining
                    // queries.
                    add(JsonPrimitive(remote))
                }
                put("queryStrategy", if (settings.ipv6) "UseIP" else "UseIPv4")
            }
            // Turns on per-outbound uplink and downlink counters; the empty "stats" object below
            // enables the stats module that collects them.
            putJsonObject("policy") {
                putJsonObject("system") {
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                }
            }
            putJsonObject("stats") {}
        }.toString()
    }

    /** Исходящие сервера (первый — [PROXY]) и балансировщик, если он задан. */
    private class Proxy(val outbounds: List<JsonObject>, val balancer: JsonObject?)

    private fun proxy(p: ServerProfile): Proxy {
        val main = if (p.protocol == Protocol.XRAY_JSON) {
            // A raw Xray outbound is used as stored. Map plus a pair replaces any existing "tag",
            // so it is always "proxy".
            JsonObject(parse(p.rawOutbound, "сервера") + ("tag" to JsonPrimitive(PROXY)))
        } else {
            outbound(p)
        }
        /**
         * A blank chain means no chain. Anything else must be a JSON array of objects; a parse
         * error, a non-array or a non-object element all throw UnsupportedException.
         */
        val chain = p.chainOutbounds.takeIf { it.isNotBlank() }?.let { raw ->
            (runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonArray)
                ?.map { it as? JsonObject ?: unsupported("Цепочка серверов в профиле повреждена") }
                ?: unsupported("Цепочка серверов в профиле повреждена")
        }.orEmpty()
        /**
         * A blank balancer field means no balancer; any other content must parse as a JSON object,
         * or the call throws.
         */
        val balancer = p.balancer.takeIf { it.isNotBlank() }?.let { parse(it, "балансировщика") }
        /**
         * The main outbound comes first, so the "proxy" tag and outbounds[0] always refer to the
         * same server.
         */
        return Proxy(listOf(main) + chain, balancer)
    }

    /**
     * A parse failure is swallowed and treated like a non-object; both throw, with [what] naming
     * the field in the message.
     */
    private fun parse(raw: String, what: String): JsonObject =
        runCatching { json.parseToJsonElement(raw) }.getOrNull() as? JsonObject
            ?: unsupported("Не удалось прочитать JSON $what из профиля")

    /**
     * Returning Nothing lets call sites use it after ?: and inside when branches without a dummy
     * value.
     */
    private fun unsupported(message: String): Nothing = throw UnsupportedException(message)

    private fun outbound(p: ServerProfile): JsonObject {
        // Brackets are removed from IPv6 literals, so "[2001:db8::1]" becomes "2001:db8::1"; they
        // are put back only in the WireGuard endpoint.
        val host = p.address.trim().removePrefix("[").removeSuffix("]")
        // A blank host or a port outside 1..65535 stops the build before any JSON is written.
        if (host.isEmpty() || p.port !in 1..65535) unsupported("В профиле сервера нет адреса или порта")
        val protocol = when (p.protocol) {
            Protocol.VLESS -> "vless"
            Protocol.VMESS -> "vmess"
            Protocol.TROJAN -> "trojan"
            Protocol.SHADOWSOCKS -> "shadowsocks"
            Protocol.HYSTERIA2 -> "hysteria"
            Protocol.SOCKS -> "socks"
            Protocol.WIREGUARD -> "wireguard"
            // proxy() sends XRAY_JSON profiles elsewhere, so this branch only keeps the when
            // exhaustive.
            Protocol.XRAY_JSON -> unsupported("Профиль Xray без JSON")
        }
        return buildJsonObject {
            put("tag", PROXY)
            put("protocol", protocol)
            putJsonObject("settings") {
                // Settings take one of three shapes. VLESS and VMess use vnext, Trojan,
                // Shadowsocks and SOCKS use servers, and Hysteria2 uses flat fields; WireGuard is
                // the remaining else branch.
                when (p.protocol) {
                    Protocol.VLESS, Protocol.VMESS -> putJsonArray("vnext") {
                        add(buildJsonObject {
                            put("address", host)
                            put("port", p.port)
                            putJsonArray("users") {
                                add(buildJsonObject {
                                    put("id", p.secret)
                                    if (p.protocol == Protocol.VLESS) {
                                        // When method is blank, VLESS encryption defaults to
                                        // "none" and VMess security to "auto"; flow is written
                                        // only for VLESS.
                                        put("encryption", p.method.ifBlank { "none" })
                                        if (p.flow.isNotBlank()) put("flow", p.flow)
                                    } else {
                                        put("security", p.method.ifBlank { "auto" })
                                    }
                                    put("level", LEVEL)
                                })
                            }
                        })
                    }
                    Protocol.TROJAN, Protocol.SHADOWSOCKS, Protocol.SOCKS -> putJsonArray("servers") {
                        add(buildJsonObject {
                            put("address", host)
                            put("port", p.port)
                            if (p.protocol == Protocol.SOCKS) {
                                // SOCKS credentials are written only when a user name is set; the
                                // password comes from secret.
                                if (p.user.isNotEmpty()) putJsonArray("users") {
                                    add(buildJsonObject {
                                        put("user", p.user)
                                        put("pass", p.secret)
                                    })
                                }
                            } else {
                                // Only Shadowsocks carries a cipher method; Trojan gets just the
                                // password.
                                if (p.protocol == Protocol.SHADOWSOCKS) put("method", p.method)
                                put("password", p.secret)
                            }
                            put("level", LEVEL)
                        })
                    }
                    // Hysteria2 authentication, bandwidth and port hopping go into streamSettings
                    // via transport("hysteria"), not here.
                    Protocol.HYSTERIA2 -> {
                        put("version", 2)
                        put("address", host)
                        put("port", p.port)
                    }
                    else -> {
                        // Only WIREGUARD reaches this branch, because XRAY_JSON has already thrown
                        // above.
                        put("secretKey", p.secret)
                        putJsonArray("address") { list(p.wgAddress).forEach { add(JsonPrimitive(it)) } }
                        putJsonArray("peers") {
                            add(buildJsonObject {
                                put("publicKey", p.publicKey)
                                if (p.wgPresharedKey.isNotBlank()) put("preSharedKey", p.wgPresharedKey)
                                // IPv6 hosts get their brackets back, so host 2001:db8::1 with
                                // port 51820 gives "[2001:db8::1]:51820".
                                put("endpoint", if (':' in host) "[$host]:${p.port}" else "$host:${p.port}")
                            })
                        }
                        // Non-numeric entries are dropped, so "1, x, 3" gives [1, 3]. If nothing
                        // remains, the "reserved" key is left out.
                        list(p.wgReserved).mapNotNull { it.toIntOrNull() }.takeIf { it.isNotEmpty() }
                            ?.let { r -> putJsonArray("reserved") { r.forEach { add(JsonPrimitive(it)) } } }
                        // An MTU of zero or below is left out of the config.
                        if (p.wgMtu > 0) put("mtu", p.wgMtu)
                    }
                }
            }
            stream(p)?.let { put("streamSettings", it) }
        }
    }

    /** streamSettings: транспорт, TLS/REALITY и маска; null для протоколов без них. */
    private fun stream(p: ServerProfile): JsonObject? {
        // SOCKS outbounds get no streamSettings at all.
        if (p.protocol == Protocol.SOCKS) return null
        // An explicit finalMask JSON wins. Otherwise a Hysteria2 profile with an obfs password
        // gets a salamander UDP mask. Other protocols ignore obfsPassword.
        val mask = p.finalMask.takeIf { it.isNotBlank() }?.let { parse(it, "маски (fm)") }
            ?: p.obfsPassword.takeIf { it.isNotBlank() && p.protocol == Protocol.HYSTERIA2 }?.let { pass ->
                buildJsonObject {
                    putJsonArray("udp") {
                        add(buildJsonObject {
                            put("type", "salamander")
                            putJsonObject("settings") { put("password", pass) }
                        })
                    }
                }
            }
        // For WireGuard and Shadowsocks, streamSettings holds only the mask, or is left out when
        // there is no mask.
        if (p.protocol == Protocol.WIREGUARD || p.protocol == Protocol.SHADOWSOCKS) {
            return mask?.let { buildJsonObject { put("finalmask", it) } }
        }
        // Hysteria2 always uses network "hysteria" with TLS, whatever the stored fields say. Other
        // protocols default to "tcp" and "none".
        val net = if (p.protocol == Protocol.HYSTERIA2) "hysteria" else p.network.ifBlank { "tcp" }
        val security = if (p.protocol == Protocol.HYSTERIA2) "tls" else p.security.ifBlank { "none" }
        return buildJsonObject {
            put("network", net)
            // The key comes from settingsKey(net) and is left out when transport() has nothing to
            // say.
            transport(p, net)?.let { put(settingsKey(net), it) }
            put("security", security)
            // Only "tls" and "reality" get a settings block; any other security value writes just
            // the name.
            when (security) {
                "tls" -> putJsonObject("tlsSettings") {
                    if (p.sni.isNotBlank()) put("serverName", p.sni)
                    if (p.fingerprint.isNotBlank()) put("fingerprint", p.fingerprint)
                    list(p.alpn).takeIf { it.isNotEmpty() }?.let { a -> putJsonArray("alpn") { a.forEach { add(JsonPrimitive(it)) } } }
                    if (p.allowInsecure) put("allowInsecure", true)
                    if (p.pinnedPeerCertSha256.isNotBlank()) put("pinnedPeerCertSha256", p.pinnedPeerCertSha256)
                    if (p.verifyPeerCertByName.isNotBlank()) put("verifyPeerCertByName", p.verifyPeerCertByName)
                    if (p.echConfigList.isNotBlank()) put("echConfigList", p.echConfigList)
                }
                "reality" -> putJsonObject("realitySettings") {
                    // serverName, publicKey and shortId are always written, even when blank; a
                    // blank fingerprint becomes "chrome".
                    put("serverName", p.sni)
                    put("fingerprint", p.fingerprint.ifBlank { "chrome" })
                    put("publicKey", p.publicKey)
                    put("shortId", p.shortId)
                    if (p.spiderX.isNotBlank()) put("spiderX", p.spiderX)
                    if (p.mldsa65Verify.isNotBlank()) put("mldsa65Verify", p.mldsa65Verify)
                }
            }
            mask?.let { put("finalmask", it) }
        }
    }

    /**
     * For example, "ws" gives "wsSettings", "h2" gives "httpSettings" and "mkcp" gives
     * "kcpSettings".
     */
    private fun settingsKey(net: String): String = when (net) {
        "h2" -> "httpSettings"
        "mkcp" -> "kcpSettings"
        else -> "${net}Settings"
    }

    /** Настройки транспорта [net]; null — без настроек. */
    private fun transport(p: ServerProfile, net: String): JsonObject? = when (net) {
        "tcp", "raw" -> if (p.headerType != "http") null else buildJsonObject {
            // For tcp and raw, settings appear only when headerType is exactly "http"; the
            // profile's path and host become request lists.
            putJsonObject("header") {
                put("type", "http")
                putJsonObject("request") {
                    // Paths are split on commas, and an empty list becomes ["/"].
                    putJsonArray("path") { list(p.path).ifEmpty { listOf("/") }.forEach { add(JsonPrimitive(it)) } }
                    if (p.host.isNotBlank()) putJsonObject("headers") {
                        putJsonArray("Host") { list(p.host).forEach { add(JsonPrimitive(it)) } }
                    }
                }
            }
        }
        "ws", "httpupgrade" -> buildJsonObject {
            put("path", p.path.ifBlank { "/" })
            if (p.host.isNotBlank()) put("host", p.host)
        }
        "grpc" -> buildJsonObject {
            put("serviceName", p.serviceName)
            if (p.authority.isNotBlank()) put("authority", p.authority)
            // Only the value "multi" turns on multiMode; any other grpcMode gives false.
            put("multiMode", p.grpcMode == "multi")
        }
        "xhttp", "splithttp" -> buildJsonObject {
            put("path", p.path.ifBlank { "/" })
            if (p.host.isNotBlank()) put("host", p.host)
            put("mode", p.xhttpMode.ifBlank { "auto" })
            // extra must be a JSON object, otherwise parse() throws.
            p.xhttpExtra.takeIf { it.isNotBlank() }?.let { put("extra", parse(it, "xhttp extra")) }
        }
        "kcp", "mkcp" -> buildJsonObject {
            putJsonObject("header") { put("type", p.headerType.ifBlank { "none" }) }
            // The kcp seed is kept in path, which is where LinkParser stores the "seed" query
            // parameter for kcp links.
            if (p.path.isNotBlank()) put("seed", p.path)
        }
        "h2", "http" -> buildJsonObject {
            // h2 and http take a list of hosts, split on commas.
            putJsonArray("host") { list(p.host).forEach { add(JsonPrimitive(it)) } }
            put("path", p.path.ifBlank { "/" })
        }
        "hysteria" -> buildJsonObject {
            put("version", 2)
            // The Hysteria2 password travels as auth inside the transport settings.
            put("auth", p.secret)
            if (p.upBandwidth.isNotBlank()) put("up", p.upBandwidth)
            if (p.downBandwidth.isNotBlank()) put("down", p.downBandwidth)
            if (p.hopPorts.isNotBlank()) putJsonObject("udphop") {
                put("port", p.hopPorts)
                // "30s" gives 30. A value that is not a number leaves interval out, while port
                // stays.
                p.hopInterval.removeSuffix("s").toIntOrNull()?.let { put("interval", it) }
            }
        }
        else -> null
    }

    private fun inbound(inbound: Inbound): JsonObject = buildJsonObject {
        when (inbound) {
            is Inbound.Socks -> {
                put("tag", "socks")
                put("protocol", "socks")
                // The SOCKS inbound listens on loopback only.
                put("listen", "127.0.0.1")
                put("port", inbound.port)
                putJsonObject("settings") {
                    // Password auth is used only when a user is given; a null pass becomes an
                    // empty string.
                    if (inbound.user != null) {
                        put("auth", "password")
                        putJsonArray("accounts") {
                            add(buildJsonObject {
                                put("user", inbound.user)
                                put("pass", inbound.pass.orEmpty())
                            })
                        }
                    } else {
                        put("auth", "noauth")
                    }
                    // udp is enabled so that SOCKS UDP associate works through the inbound.
                    put("udp", true)
                    put("userLevel", LEVEL)
                }
            }
            Inbound.Tun -> {
                put("tag", "tun")
                put("protocol", "tun")
                putJsonObject("settings") { put("userLevel", LEVEL) }
            }
        }
        // Адрес назначения узнаём из трафика: без этого не работают правила по доменам и торрентам.
        putJsonObject("sniffing") {
            put("enabled", true)
            putJsonArray("destOverride") { listOf("http", "tls", "quic").forEach { add(JsonPrimitive(it)) } }
            // routeOnly uses the sniffed domain for routing only; the connection still goes to the
            // original destination address.
            put("routeOnly", true)
        }
    }

    /** Лог ядра в core.log: соединения — с уровня INFO, DNS-запросы — на DEBUG. */
    private fun log(level: LogLevel): JsonObject = buildJsonObject {
        put("loglevel", level.xray)
        // With no log file path there is no "error" key, and errors go to Xray's default output.
        val file = AppLog.coreLogFile(DesktopApp.context)?.absolutePath
        file?.let { put("error", it) }
        // The access log is written only at INFO and above in LogLevel's order; lower levels turn
        // it off.
        put("access", if (level >= LogLevel.INFO) file ?: "" else "none")
        put("dnsLog", level == LogLevel.DEBUG)
    }

    /**
     * Правило маршрутизации; цель — тег [tag], а без него — сервер [to]
     * (его балансировщик, если задан).
     */
    private fun rule(
        domains: List<String>? = null,
        ip: List<String>? = null,
        network: String? = null,
        port: String? = null,
        inbound: String? = null,
        tag: String? = null,
        to: Proxy? = null,
    ): JsonObject = buildJsonObject {
        // Each non-null argument adds one condition, and Xray requires every condition in a rule
        // to match.
        put("type", "field")
        inbound?.let { putJsonArray("inboundTag") { add(JsonPrimitive(it)) } }
        domains?.let { d -> putJsonArray("domain") { d.forEach { add(JsonPrimitive(it)) } } }
        ip?.let { i -> putJsonArray("ip") { i.forEach { add(JsonPrimitive(it)) } } }
        network?.let { put("network", it) }
        port?.let { put("port", it) }
        target(tag, to)
    }

    private fun JsonObjectBuilder.target(tag: String?, to: Proxy?) {
        // The balancer tag is read from its own "tag" field; if that is missing or not a
        // primitive, rules fall back to "proxy".
        val balancer = (to?.balancer?.get("tag") as? JsonPrimitive)?.content
        when {
            // An explicit tag beats the balancer, and the balancer beats the plain "proxy" tag.
            tag != null -> put("outboundTag", tag)
            balancer != null -> put("balancerTag", balancer)
            else -> put("outboundTag", PROXY)
        }
    }

    /** geosite/geoip/ext — только если такая категория есть в геофайлах [geo]. */
    private fun known(value: String, geo: GeoTags, site: Boolean): Boolean {
        // kind is the text before the first ':', or empty when there is no colon. "geosite:abc"
        // gives kind "geosite" and tag "abc", and "ext:f.dat:cat" calls hasExt("f.dat", "cat"). A
        // geosite value in an IP list, or a geoip value in a domain list, is rejected; other
        // values such as "domain:x" or plain hosts pass.
        val kind = value.substringBefore(':', "").lowercase()
        val tag = value.substringAfter(':')
        return when (kind) {
            "geosite" -> site && geo.hasSite(tag)
            "geoip" -> !site && geo.hasIp(tag)
            "ext", "ext-domain", "ext-ip" -> geo.hasExt(tag.substringBefore(':'), tag.substringAfter(':', ""))
            else -> true
        }
    }

    /** «a, b,c» → [a, b, c]. */
    private fun list(value: String): List<String> = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
