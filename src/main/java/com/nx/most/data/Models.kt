/*
 * Derives display text and routing facts from ServerProfile and AppSettings on every read. The
 * name splits into an optional leading flag emoji and a cleaned label. Protocol fields become
 * short labels and a ' · '-joined summary, which transportSummary reuses minus its first segment,
 * so the protocol label must stay first.
 */
package com.nx.most.data

private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF

val ServerProfile.flag: String?
    get() {
        val s = name.trim()
        if (s.length < 4) return null
        // A flag emoji is two regional-indicator code points, each a surrogate pair, so it spans
        // four chars and the second one starts at index 2.
        return if (isRegionalIndicator(s.codePointAt(0)) && isRegionalIndicator(s.codePointAt(2))) s.substring(0, 4) else null
    }

val ServerProfile.displayName: String
    get() {
        val s = name.trim()
        // For example '🇩🇪 | Berlin' drops the four flag chars and the separators to leave
        // 'Berlin'; an empty rest falls back to the trimmed name, then to address:port.
        val rest = if (flag != null) s.substring(4).trim().trimStart('|', '-', '·', '•', ' ').trim() else s
        return rest.ifBlank { s.ifBlank { "$address:$port" } }
    }

val ServerProfile.protocolLabel: String
    get() = if (protocol == Protocol.XRAY_JSON && method.isNotBlank()) {
        when (method.lowercase()) {
            "vless" -> "VLESS"
            "vmess" -> "VMess"
            "trojan" -> "Trojan"
            "shadowsocks" -> "SS"
            "socks" -> "SOCKS"
            "hysteria2", "hysteria" -> "Hysteria2"
            "wireguard" -> "WireGuard"
            else -> method.uppercase()
        }
    } else if (protocol == Protocol.SHADOWSOCKS) "SS" else protocol.title

val ServerProfile.udpTransport: Boolean
    get() = when (protocol) {
        Protocol.HYSTERIA2, Protocol.WIREGUARD -> true
        Protocol.XRAY_JSON -> method.lowercase() in setOf("hysteria", "hysteria2", "wireguard")
        else -> false
    }

val ServerProfile.transportSummary: String
    get() = technicalSummary.split(" · ").drop(1).joinToString(" · ")

val ServerProfile.technicalSummary: String
    get() = buildList {
        add(if (protocol == Protocol.XRAY_JSON && method.isNotBlank()) method.uppercase() else protocol.title)
        when (protocol) {
            Protocol.SHADOWSOCKS -> if (method.isNotBlank()) add(method)
            Protocol.HYSTERIA2 -> {
                if (obfsPassword.isNotBlank()) add("salamander")
                if (hopPorts.isNotBlank()) add("port hopping")
            }
            Protocol.WIREGUARD, Protocol.SOCKS -> Unit
            else -> if (network.isNotBlank()) add(network)
        }
        when {
            security == "reality" -> add("Reality")
            security == "tls" && protocol != Protocol.HYSTERIA2 -> add("TLS")
        }
    }.joinToString(" · ")

const val MANUAL_GROUP = "manual"

/**
 * With split off both sets are empty; ONLY fills just the first set from proxyApps, and any other
 * mode fills just the second from bypassApps.
 */
val AppSettings.appFilter: AppFilter
    get() = if (!splitEnabled) AppFilter(emptySet(), emptySet())
    else if (splitMode == SplitMode.ONLY) AppFilter(proxyApps, emptySet())
    else AppFilter(emptySet(), bypassApps)
