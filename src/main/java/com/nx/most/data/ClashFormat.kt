/*
 * Turns Clash-style YAML that has a top-level `proxies:` list into ServerProfile objects.
 * `looksLike` is a cheap test on the raw text, and `parse` does the real work. `parse` loads the
 * YAML, hands each map entry to `proxy`, and passes each profile it gets back to LinkParser.finish
 * together with its ShareLink encoding. `proxy` first reads the fields shared by all types, such
 * as address, port, TLS, REALITY, ECH and transport, and then branches on `type`. The helpers
 * `text`, `flag` and `texts` turn loosely typed YAML values into strings, booleans and lists, so
 * that odd input yields empty values instead of exceptions.
 */
package com.nx.most.data

import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/** Recognising and reading Clash `proxies:` blocks. */
internal object ClashFormat {
    /**
     * Multiline mode lets `^` match at the start of every line, but the key itself must begin at
     * column zero. So "a: 1\nproxies:" matches, while "  proxies:" does not.
     */
    private val marker = Regex("""(?m)^proxies\s*:""")

    fun looksLike(text: String) = marker.containsMatchIn(text)

    /**
     * A root that is not a map, or a `proxies` value that is not a list, gives an empty result. An
     * exception from loading the YAML itself is not caught here and reaches the caller.
     */
    fun parse(text: String, subscriptionId: String?): List<ServerProfile> {
        // Duplicate keys are allowed so that a repeated key does not abort the whole load. The
        // limit is 16 * 1024 * 1024 = 16,777,216 code points.
        val settings = LoadSettings.builder().setAllowDuplicateKeys(true).setCodePointLimit(16 * 1024 * 1024).build()
        val loaded = Load(settings).loadFromString(text)
        val document = loaded as? Map<*, *> ?: return emptyList()
        val entries = document["proxies"] as? List<*> ?: return emptyList()
        return entries.mapNotNull { entry ->
            val map = entry as? Map<*, *> ?: return@mapNotNull null
            // `runCatching` confines any exception thrown while reading one entry to that entry.
            // That entry, like one for which `proxy` returns null, is simply left out.
            runCatching { proxy(map) }.getOrNull()?.let { LinkParser.finish(it, subscriptionId, ShareLink.encode(it)) }
        }
    }

    /**
     * Maps, lists and other types become "", so nested values never land in a scalar field. A YAML
     * port of 443 becomes "443", and true becomes "true".
     */
    private fun text(value: Any?): String = when (value) {
        null -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
    }

    /** Accepts booleans, "true"/"1" strings and non-zero numbers. */
    private fun flag(value: Any?): Boolean = value is Boolean && value || value is String && (value.equals("true", ignoreCase = true) || value == "1") || value is Number && value.toInt() != 0

    /**
     * A list keeps its non-blank items. A scalar is split on commas, so "h2, http/1.1" gives
     * ["h2", "http/1.1"].
     */
    private fun texts(value: Any?): List<String> = when (value) {
        null -> emptyList()
        is List<*> -> value.map(::text).filter(String::isNotEmpty)
        else -> text(value).split(',').map(String::trim).filter(String::isNotEmpty)
    }

    private fun field(m: Map<*, *>, key: String) = text(m[key])

    /**
     * Returns null when the key is absent or its value is not a map, which is why callers chain
     * with `?.`.
     */
    private fun sub(m: Map<*, *>?, key: String) = m?.get(key) as? Map<*, *>

    /**
     * Header names are matched ignoring case, so a "host" key satisfies "Host". The first matching
     * entry wins.
     */
    private fun header(m: Map<*, *>?, name: String) = m?.entries?.firstOrNull { text(it.key).equals(name, ignoreCase = true) }?.value

    /**
     * A missing or blank `network` counts as "tcp". Clash "http" becomes tcp with an http header
     * type, and both "xhttp" and "splithttp" map to "xhttp".
     */
    private fun transport(m: Map<*, *>): Transport {
        val network = text(m["network"]).lowercase().ifBlank { "tcp" }
        return when (network) {
            "h2" -> sub(m, "h2-opts").let {
                Transport("h2", host = texts(it?.get("host")).joinToString(","), path = text(it?.get("path")))
            }
            "ws" -> sub(m, "ws-opts").let {
                // The path defaults to "/". The early-data settings are folded into it, and a
                // non-numeric `max-early-data` is passed on as null.
                val path = text(it?.get("path")).ifBlank { "/" }
                Transport(
                    if (flag(it?.get("v2ray-http-upgrade"))) {
                        "httpupgrade"
                    } else {
                        "ws"
                    },
                    host = text(header(sub(it, "headers"), "Host")),
                    path = withEarlyData(path, text(it?.get("max-early-data")).toIntOrNull(), text(it?.get("early-data-header-name"))),
                )
            }
            "grpc" -> Transport("grpc", serviceName = text(sub(m, "grpc-opts")?.get("grpc-service-name")))
            "http" -> sub(m, "http-opts").let {
                // Host and path may each be lists, and they are stored comma-joined.
                Transport(
                    "tcp",
                    headerType = "http",
                    host = texts(header(sub(it, "headers"), "Host")).joinToString(","),
                    path = texts(it?.get("path")).joinToString(","),
                )
            }
            "xhttp", "splithttp" -> sub(m, "xhttp-opts").let {
                val path = text(it?.get("path")).ifBlank { "/" }
                Transport("xhttp", host = text(it?.get("host")), path = path, xhttpMode = text(it?.get("mode")))
            }
            else -> Transport(LinkParser.normalizeNetwork(network))
        }
    }

    private fun proxy(m: Map<*, *>): ServerProfile? {
        val type = field(m, "type").lowercase()
        val server = field(m, "server").removePrefix("[").removeSuffix("]")
        // If `port` does not parse, the port comes from `firstPort` applied to the `ports` field.
        // If that also yields null, the entry is dropped.
        val port = field(m, "port").toIntOrNull() ?: firstPort(field(m, "ports")) ?: return null
        val name = field(m, "name").ifBlank { "$server:$port" }
        val reality = sub(m, "reality-opts")
        // The ECH config is used only when `enable` is truthy, otherwise it stays "".
        val ech = sub(m, "ech-opts")?.takeIf { flag(it["enable"]) }?.let { text(it["config"]) }.orEmpty()
        val alpn = texts(m["alpn"]).joinToString(",")
        val insecure = flag(m["skip-cert-verify"])
        // Clash `fingerprint` ends up as the pinned certificate hash. The TLS client fingerprint
        // is read separately, from `client-fingerprint`.
        val fingerprint = field(m, "fingerprint")
        val transport = transport(m)
        // Any `reality-opts` map makes the security "reality", even when `tls` is false.
        val security = if (reality != null) {
            "reality"
        } else if (flag(m["tls"])) {
            "tls"
        } else {
            ""
        }

        // Unknown types give null. Every result except SOCKS must then have a non-blank secret,
        // and Shadowsocks also needs a non-blank cipher. Hysteria2 falls back from `password` to
        // `auth`, keeps the obfs password only for salamander, and rewrites ports such as
        // "20000:30000" to "20000-30000".
        return when (type) {
            "vless" -> tlsProfile(
                name,
                server,
                port,
                transport,
                alpn,
                insecure,
                fingerprint,
                reality,
                ech,
                m,
                Protocol.VLESS,
                field(m, "uuid"),
                field(m, "encryption").ifBlank { "none" },
                security,
                sni = field(m, "servername").ifBlank { field(m, "sni") },
            )
            "vmess" -> tlsProfile(
                name,
                server,
                port,
                transport,
                alpn,
                insecure,
                fingerprint,
                reality,
                ech,
                m,
                Protocol.VMESS,
                field(m, "uuid"),
                field(m, "cipher").ifBlank { "auto" },
                security,
                sni = field(m, "servername").ifBlank { field(m, "sni") },
            )
            "trojan" -> tlsProfile(
                name,
                server,
                port,
                transport,
                alpn,
                insecure,
                fingerprint,
                reality,
                ech,
                m,
                Protocol.TROJAN,
                field(m, "password"),
                "",
                if (reality != null) {
                    "reality"
                } else {
                    "tls"
                },
                sni = field(m, "sni").ifBlank { field(m, "servername") },
            )
            "ss", "shadowsocks" -> if (field(m, "plugin").isBlank()) {
                // Entries with any plugin are dropped (the else branch), and the cipher is
                // lowercased.
                ServerProfile("", name, Protocol.SHADOWSOCKS, server, port, field(m, "password"), field(m, "cipher").lowercase())
            } else {
                null
            }
            "wg", "wireguard" -> {
                // Only the first peer is read.
                val peer = (m["peers"] as? List<*>)?.firstOrNull() as? Map<*, *>
                val addresses = listOf(field(m, "ip"), field(m, "ipv6")).filter(String::isNotEmpty).map { if ('/' in it) it else if (':' in it) "$it/128" else "$it/32" }
                // A list such as [1, 2, 3] becomes "1,2,3". A string is kept only if it holds
                // nothing but digits and commas, so "1, 2" becomes "".
                val reserved = (peer?.get("reserved") ?: m["reserved"]).let { value ->
                    when (value) {
                        is List<*> -> value.joinToString(",") { text(it) }
                        else -> text(value).takeIf { v -> v.all { c -> c.isDigit() || c == ',' } }.orEmpty()
                    }
                }
                // The profile is null when either the private key or the public key is blank.
                ServerProfile(
                    "",
                    name,
                    Protocol.WIREGUARD,
                    peerField(peer, m, "server").removePrefix("[").removeSuffix("]").ifBlank { server },
                    peerField(peer, m, "port").toIntOrNull() ?: port,
                    secret = field(m, "private-key"),
                    network = "udp",
                    publicKey = peerField(peer, m, "public-key"),
                    wgAddress = addresses.joinToString(","),
                    wgPresharedKey = peerField(peer, m, "pre-shared-key"),
                    wgReserved = reserved,
                    wgMtu = field(m, "mtu").toIntOrNull() ?: 0,
                ).takeIf { it.secret.isNotBlank() && it.publicKey.isNotBlank() }
            }
            "hysteria2", "hy2" -> ServerProfile(
                "",
                name,
                Protocol.HYSTERIA2,
                server,
                port,
                secret = field(m, "password").ifBlank { field(m, "auth") },
                network = "hysteria",
                security = "tls",
                sni = field(m, "sni"),
                alpn = alpn,
                allowInsecure = insecure,
                pinnedPeerCertSha256 = fingerprint,
                obfsPassword = if (field(m, "obfs").equals("salamander", true)) field(m, "obfs-password") else "",
                echConfigList = ech,
                hopPorts = field(m, "ports").replace(':', '-').replace(" ", ""),
                hopInterval = field(m, "hop-interval"),
                upBandwidth = field(m, "up"),
                downBandwidth = field(m, "down"),
            )
            // SOCKS entries are returned as they are, without the secret check below.
            "socks5", "socks" -> return if (flag(m["tls"])) {
                // SOCKS entries that ask for TLS are dropped.
                null
            } else {
                ServerProfile("", name, Protocol.SOCKS, server, port, field(m, "password"), user = field(m, "username"))
            }
            else -> null
        }?.takeIf { it.secret.isNotBlank() && (it.protocol != Protocol.SHADOWSOCKS || it.method.isNotBlank()) }
    }

    /**
     * Builds VLESS, VMess and Trojan profiles. Only VLESS keeps `flow`, and the REALITY public key
     * and short id come from `reality-opts`.
     */
    private fun tlsProfile(
        name: String,
        server: String,
        port: Int,
        transport: Transport,
        alpn: String,
        insecure: Boolean,
        fingerprint: String,
        reality: Map<*, *>?,
        ech: String,
        m: Map<*, *>,
        protocol: Protocol,
        secret: String,
        method: String,
        security: String,
        sni: String,
    ) = ServerProfile(
        "",
        name,
        protocol,
        server,
        port,
        secret,
        method,
        flow = if (protocol == Protocol.VLESS) field(m, "flow") else "",
        network = transport.network,
        headerType = transport.headerType,
        host = transport.host,
        path = transport.path,
        serviceName = transport.serviceName,
        xhttpMode = transport.xhttpMode,
        security = security,
        sni = sni,
        fingerprint = field(m, "client-fingerprint"),
        alpn = alpn,
        allowInsecure = insecure,
        pinnedPeerCertSha256 = fingerprint,
        publicKey = text(reality?.get("public-key")),
        shortId = text(reality?.get("short-id")),
        echConfigList = ech,
    )

    /**
     * A non-null peer value wins even when it is blank. Only a missing peer value falls back to
     * the top level.
     */
    private fun peerField(peer: Map<*, *>?, m: Map<*, *>, key: String) = text(peer?.get(key) ?: m[key])
}
