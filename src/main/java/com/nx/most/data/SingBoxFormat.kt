/*
 * Converts a parsed sing-box JSON config into ServerProfile objects, one for each supported entry
 * in its "outbounds" and "endpoints" arrays. parse gathers those entries and runs outbound on each
 * one inside runCatching, so an entry that throws is dropped without affecting the rest. outbound
 * reads the server, port, TLS, Reality, ECH and transport settings through small readers, then
 * builds a profile according to the type. WireGuard has its own reader, and VLESS, VMess and
 * Trojan share outboundTlsLike. Any entry missing a required field becomes null and is skipped.
 */
package com.nx.most.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// Turns the `outbounds` and `endpoints` entries of a sing-box config into server profiles.
object SingBoxFormat {
    /**
     * Only these lowercase type values are read; outbound returns null for any other type.
     */
    private val types =
        setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria2", "socks", "wireguard")

    /**
     * Returns an empty list when the root is not an object or neither array holds objects;
     * "outbounds" entries come before "endpoints" entries.
     */
    fun parse(root: JsonElement, subscriptionId: String?): List<ServerProfile> {
        val obj = root as? JsonObject ?: return emptyList()
        val outbounds = listOf("outbounds", "endpoints")
            .flatMap { (obj[it] as? JsonArray)?.mapNotNull { entry -> entry as? JsonObject } ?: emptyList() }
        if (outbounds.isEmpty()) return emptyList()
        return outbounds.mapNotNull { o ->
            val p = runCatching { outbound(o) }.getOrNull() ?: return@mapNotNull null
            // The share link is encoded from the profile before finish runs, so it reflects only
            // the fields parsed here.
            LinkParser.finish(p, subscriptionId, ShareLink.encode(p))
        }
    }

    /**
     * A missing key, JSON null or non-primitive value gives "". Numbers come back as text, so 443
     * becomes "443".
     */
    private fun str(o: JsonObject, key: String): String =
        (o[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    /**
     * True for a boolean true or the string "true"; a missing key or any other value is false.
     */
    private fun flag(o: JsonObject, key: String): Boolean =
        (o[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.contentOrNull == "true") } == true

    private fun obj(o: JsonObject, key: String): JsonObject? = o[key] as? JsonObject

    /**
     * Accepts either a JSON array or one comma-separated string, so "h2, http/1.1" and
     * ["h2","http/1.1"] both give [h2, http/1.1]. Blank items are dropped.
     */
    private fun strings(o: JsonObject, key: String): List<String> =
        when (val v = o[key]) {
            is JsonArray -> v.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() }
            }
            is JsonPrimitive -> v.contentOrNull.orEmpty()
                .split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }

    private fun header(o: JsonObject, name: String): List<String> {
        val headers = obj(o, "headers") ?: return emptyList()
        // Header names match without regard to case, so "host" matches "Host"; the first matching
        // key wins.
        val key = headers.keys.firstOrNull { it.equals(name, ignoreCase = true) } ?: return emptyList()
        return strings(headers, key)
    }

    private fun transport(o: JsonObject?): Transport {
        // A missing transport block gives a default Transport.
        o ?: return Transport()
        val type = str(o, "type").lowercase()
        // "http" becomes network "h2" with its host list joined by commas. "httpupgrade" prefers
        // its own host field over a Host header and defaults its path to "/". Other types only
        // have their name normalized.
        return when (type) {
            "ws" -> {
                val path = str(o, "path").ifBlank { "/" }
                // Null when max_early_data is absent or not an integer; it goes with the header
                // name into withEarlyData.
                val maxEarly = (o["max_early_data"] as? JsonPrimitive)?.intOrNull
                Transport(
                    network = "ws",
                    host = header(o, "Host").firstOrNull().orEmpty(),
                    path = withEarlyData(path, maxEarly, str(o, "early_data_header_name")),
                )
            }

            "grpc" -> Transport(network = "grpc", serviceName = str(o, "service_name"))
            "http" -> Transport(
                network = "h2",
                host = strings(o, "host").joinToString(","),
                path = str(o, "path"),
            )

            "httpupgrade" -> Transport(
                network = "httpupgrade",
                host = str(o, "host").ifBlank { header(o, "Host").firstOrNull().orEmpty() },
                path = str(o, "path").ifBlank { "/" },
            )

            else -> Transport(network = LinkParser.normalizeNetwork(type))
        }
    }

    private fun outbound(o: JsonObject): ServerProfile? {
        val type = str(o, "type").lowercase()
        if (type !in types) return null
        if (type == "wireguard") return wireguard(o)
        // Strips IPv6 brackets, so "[2001:db8::1]" becomes "2001:db8::1".
        val server = str(o, "server").removePrefix("[").removeSuffix("]")
        // Falls back to the first server_ports entry, read through firstPort. With neither field
        // present the entry is dropped.
        val port = (o["server_port"] as? JsonPrimitive)?.intOrNull
            ?: strings(o, "server_ports").firstOrNull()?.let { firstPort(it) }
            ?: return null
        // With no tag, the name is built from the address and port, e.g. "example.com:443".
        val name = str(o, "tag").ifBlank { "$server:$port" }
        // TLS, and the Reality and ECH blocks nested inside it, count only when their "enabled"
        // flag is true. ECH is "" unless enabled.
        val tls = obj(o, "tls")?.takeIf { flag(it, "enabled") }
        val reality = tls?.let { obj(it, "reality") }?.takeIf { flag(it, "enabled") }
        val ech = tls?.let { obj(it, "ech") }?.takeIf { flag(it, "enabled") }
            ?.let { echFromPem(strings(it, "config")) }.orEmpty()
        // Reality takes precedence over plain TLS; with neither, security is empty.
        val security = when {
            reality != null -> "reality"
            tls != null -> "tls"
            else -> ""
        }
        val t = transport(obj(o, "transport"))
        // After the branch, a profile is kept only with a non-blank secret, and for Shadowsocks
        // also a non-blank method. The socks branch returns early, so it never reaches this
        // filter.
        return when (type) {
            "vless" -> outboundTlsLike(
                name, server, port, o, t, security, tls, reality, ech,
                Protocol.VLESS, str(o, "uuid"), method = "none",
            )

            "vmess" -> outboundTlsLike(
                name, server, port, o, t, security, tls, reality, ech,
                Protocol.VMESS, str(o, "uuid"), method = str(o, "security").ifBlank { "auto" },
            )

            "trojan" -> outboundTlsLike(
                name, server, port, o, t, security, tls, reality, ech,
                Protocol.TROJAN, str(o, "password"), method = "",
            )

            "shadowsocks" -> {
                // Shadowsocks entries that name a plugin are dropped.
                if (str(o, "plugin").isNotBlank()) return null
                ServerProfile(
                    "", name = name, protocol = Protocol.SHADOWSOCKS, address = server, port = port,
                    secret = str(o, "password"), method = str(o, "method").lowercase(),
                )
            }

            "hysteria2" -> {
                // The obfs block is kept only when its type is "salamander", compared without
                // regard to case.
                val obfs = obj(o, "obfs")?.takeIf { str(it, "type").equals("salamander", true) }
                // Security is set to "tls" here whether or not a TLS block is enabled. Port ranges
                // turn ':' into '-', so ["20000:30000"] becomes "20000-30000".
                ServerProfile(
                    "", name = name, protocol = Protocol.HYSTERIA2, address = server, port = port,
                    secret = str(o, "password"), network = "hysteria",
                    security = "tls", sni = tls?.let { str(it, "server_name") }.orEmpty(),
                    alpn = tls?.let { strings(it, "alpn") }.orEmpty().joinToString(","),
                    allowInsecure = tls?.let { flag(it, "insecure") } == true,
                    obfsPassword = obfs?.let { str(it, "password") }.orEmpty(),
                    echConfigList = ech,
                    hopPorts = strings(o, "server_ports").joinToString(",").replace(':', '-'),
                    hopInterval = str(o, "hop_interval"),
                    upBandwidth = str(o, "up_mbps"),
                    downBandwidth = str(o, "down_mbps"),
                )
            }

            "socks" -> {
                // A SOCKS entry with TLS enabled is dropped.
                if (tls != null) return null
                // A SOCKS server may have no password, so it skips the secret check below.
                return ServerProfile(
                    "", name = name, protocol = Protocol.SOCKS, address = server, port = port,
                    secret = str(o, "password"), user = str(o, "username"),
                )
            }

            else -> null
        }?.takeIf { it.secret.isNotBlank() && (it.protocol != Protocol.SHADOWSOCKS || it.method.isNotBlank()) }
    }

    private fun wireguard(o: JsonObject): ServerProfile? {
        // Only the first peer is read; values missing from it fall back to the entry's top-level
        // fields.
        val peer = (o["peers"] as? JsonArray)?.firstOrNull() as? JsonObject
        // Uses the peer's address unless it is blank or there is no peer, in which case it uses
        // "server".
        val raw = peer?.let { str(it, "address") }?.ifBlank { str(o, "server") } ?: str(o, "server")
        val server = raw.removePrefix("[").removeSuffix("]")
        val port = (peer?.get("port") as? JsonPrimitive)?.intOrNull
            ?: (o["server_port"] as? JsonPrimitive)?.intOrNull
            ?: return null
        // Reserved values are joined as text, so [1,2,3] becomes "1,2,3"; a missing list gives "".
        val reserved = ((peer?.get("reserved") ?: o["reserved"]) as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.joinToString(",")
            ?: ""
        // The local address comes from "address", or from "local_address" when that is empty. MTU
        // is 0 when absent. The profile is kept only with an address, a private key and a public
        // key.
        return ServerProfile(
            "", name = str(o, "tag").ifBlank { "$server:$port" },
            protocol = Protocol.WIREGUARD, address = server, port = port,
            secret = str(o, "private_key"), network = "udp",
            publicKey = peer?.let { str(it, "public_key") } ?: str(o, "peer_public_key"),
            wgAddress = strings(o, "address").ifEmpty { strings(o, "local_address") }.joinToString(","),
            wgPresharedKey = peer?.let { str(it, "pre_shared_key") } ?: str(o, "pre_shared_key"),
            wgReserved = reserved,
            wgMtu = (o["mtu"] as? JsonPrimitive)?.intOrNull ?: 0,
        ).takeIf { it.address.isNotBlank() && it.secret.isNotBlank() && it.publicKey.isNotBlank() }
    }

    /**
     * Builds the profile shared by VLESS, VMess and Trojan. Flow is read only for VLESS. A
     * fingerprint is set only when the utls block is enabled. The public key and short id come
     * from Reality, and are empty without it.
     */
    private fun outboundTlsLike(
        name: String,
        server: String,
        port: Int,
        o: JsonObject,
        t: Transport,
        security: String,
        tls: JsonObject?,
        reality: JsonObject?,
        ech: String,
        protocol: Protocol,
        secret: String,
        method: String,
    ) = ServerProfile(
        "", name = name, protocol = protocol, address = server, port = port,
        secret = secret, method = method,
        flow = if (protocol == Protocol.VLESS) str(o, "flow") else "",
        network = t.network, headerType = t.headerType, host = t.host, path = t.path,
        serviceName = t.serviceName, xhttpMode = t.xhttpMode, security = security,
        sni = tls?.let { str(it, "server_name") }.orEmpty(),
        fingerprint = tls?.let { obj(it, "utls") }?.takeIf { flag(it, "enabled") }
            ?.let { str(it, "fingerprint") }.orEmpty(),
        alpn = tls?.let { strings(it, "alpn") }.orEmpty().joinToString(","),
        allowInsecure = tls?.let { flag(it, "insecure") } == true,
        publicKey = reality?.let { str(it, "public_key") }.orEmpty(),
        shortId = reality?.let { str(it, "short_id") }.orEmpty(),
        echConfigList = ech,
    )
}
