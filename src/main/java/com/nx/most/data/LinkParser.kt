/*
 * Turns pasted text or a subscription body into ServerProfile objects. parseMany first unwraps
 * base64 bodies, then picks a format. Clash YAML and JSON are tried first; for JSON, sing-box is
 * tried before Xray configs. Otherwise the text is split into lines of share links. Each link is
 * parsed by scheme, either through the Parts splitter or, for vmess, as base64 JSON; a result
 * without a valid host and port is dropped. finish stamps a fresh id, the subscription and the
 * source link, and identity/sameServer match re-imported servers by their connection fields.
 */
package com.nx.most.data

import android.net.Uri
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Разбор того, что вставил пользователь или прислал сервер подписки: ссылки `vless://`, `vmess://`,
 * `trojan://`, `ss://`, `socks://`, `hysteria2://`/`hy2://`, `wireguard://` (как их пишет [ShareLink]),
 * список в base64, Clash YAML ([ClashFormat]), JSON sing-box ([SingBoxFormat]) или Xray.
 */
object LinkParser {

    private val json = Json { ignoreUnknownKeys = true }

    /** Все серверы из текста; нераспознанные строки пропускаются. */
    fun parseMany(raw: String, subscriptionId: String? = null): List<ServerProfile> {
        val text = plainText(raw).trim()
        if (ClashFormat.looksLike(text)) return ClashFormat.parse(text, subscriptionId)
        // Text that looks like JSON but fails to parse gives an empty list; it is not retried as
        // links.
        if (text.startsWith("{") || text.startsWith("[")) {
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return emptyList()
            // Xray configs are tried only when sing-box parsing found nothing.
            return SingBoxFormat.parse(root, subscriptionId).ifEmpty { xrayJson(root, subscriptionId) }
        }
        // Lines are trimmed, and blank and "#" lines are skipped. runCatching turns a line that
        // throws into a skipped line, so the remaining lines still import.
        return text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line -> runCatching { parse(line) }.getOrNull()?.let { finish(it, subscriptionId, line) } }
            .toList()
    }

    /** Тело подписки в base64 — расшифрованное, иначе как есть. */
    fun plainText(body: String): String {
        val compact = body.filterNot(Char::isWhitespace)
        // Whitespace is removed first so wrapped base64 decodes as one string; any "://" means the
        // text is already plain links.
        if (compact.isEmpty() || compact.contains("://")) return body
        val decoded = decodeBase64(compact) ?: return body
        // The decoded text is kept only if it contains links or looks like Clash YAML; otherwise
        // the body is returned unchanged.
        return if (decoded.contains("://") || ClashFormat.looksLike(decoded)) decoded else body
    }

    /** Обычный или URL-safe base64, с дополнением или без; null, если это не base64 текста. */
    fun decodeBase64(s: String): String? {
        // URL-safe characters are mapped to the standard alphabet, and padding is stripped and
        // then rebuilt. A length of 6 gets (4 - 2) % 4 = 2 '=' characters, and a length of 8 gets
        // none.
        val v = s.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        if (v.isEmpty()) return null
        return runCatching {
            // Bytes that are not valid UTF-8 decode to U+FFFD, which makes the result null.
            String(Base64.getDecoder().decode(v + "=".repeat((4 - v.length % 4) % 4)), Charsets.UTF_8)
        }.getOrNull()?.takeIf { '\uFFFD' !in it }
    }

    /** Снимает percent-encoding; `+` остаётся плюсом. */
    fun decode(s: String): String = Uri.decode(s)

    /** Новый id, подписка и ссылка, по которой профиль узнаётся при повторном импорте. */
    fun finish(p: ServerProfile, subscriptionId: String?, link: String): ServerProfile =
        p.copy(id = UUID.randomUUID().toString(), subscriptionId = subscriptionId, link = link)

    /** Тот же сервер: совпадают все параметры подключения, имя и id не в счёт. */
    fun identity(p: ServerProfile): Any =
        p.copy(id = "", name = "", description = "", subscriptionId = null, link = "")

    /** Двойник [old] среди [fresh] — тот же сервер под новым id. */
    fun sameServer(old: ServerProfile, fresh: List<ServerProfile>): ServerProfile? {
        val key = identity(old)
        return fresh.firstOrNull { identity(it) == key }
    }

    /**
     * Aliases are folded into one name: "" and "raw" become "tcp", "splithttp" becomes "xhttp",
     * "h2" becomes "http" and "mkcp" becomes "kcp".
     */
    fun normalizeNetwork(network: String): String = when (val n = network.trim().lowercase()) {
        "", "raw" -> "tcp"
        "splithttp" -> "xhttp"
        "h2" -> "http"
        "mkcp" -> "kcp"
        else -> n
    }

    /** Один сервер из ссылки; null, если схема не поддерживается. */
    private fun parse(link: String): ServerProfile? {
        // Text without "://" gives an empty scheme, which falls through to null.
        val scheme = link.substringBefore("://", "").lowercase()
        // vmess is handled before Parts because its body is base64 JSON rather than
        // user@host:port.
        if (scheme == "vmess") return vmess(link.substringAfter("://"))
        val u = Parts(link)
        // After the scheme branch, a result with a blank host or a port outside 1..65535 is
        // discarded.
        return when (scheme) {
            "vless", "trojan" -> u.profile(if (scheme == "vless") Protocol.VLESS else Protocol.TROJAN, decode(u.user)).let { p ->
                val net = normalizeNetwork(u.q("type"))
                p.copy(
                    method = if (scheme == "vless") u.q("encryption").ifBlank { "none" } else "",
                    flow = u.q("flow"),
                    network = net,
                    headerType = u.q("headerType").takeIf { it != "none" }.orEmpty(),
                    host = u.q("host"),
                    path = if (net == "kcp") u.q("seed") else u.q("path"),
                    serviceName = u.q("serviceName"),
                    grpcMode = if (net == "grpc") u.q("mode") else "",
                    xhttpMode = if (net == "grpc") "" else u.q("mode"),
                    authority = u.q("authority"),
                    xhttpExtra = u.q("extra"),
                    security = u.q("security").takeIf { it != "none" }.orEmpty(),
                    sni = u.q("sni").ifBlank { u.q("peer") },
                    fingerprint = u.q("fp"),
                    alpn = u.q("alpn"),
                    publicKey = u.q("pbk"),
                    shortId = u.q("sid"),
                    spiderX = u.q("spx"),
                    mldsa65Verify = u.q("pqv"),
                    echConfigList = u.q("ech"),
                    pinnedPeerCertSha256 = u.q("pcs"),
                    verifyPeerCertByName = u.q("vcn"),
                    finalMask = u.q("fm"),
                    allowInsecure = u.flag("allowInsecure") || u.flag("insecure"),
                )
            }
            "ss" -> {
                val user = decode(u.user)
                // The user part is either plain "method:password" or base64 of it. If it is
                // neither, the link is rejected; afterwards both the method and the password must
                // be non-blank.
                val pair = if (':' in user) user else decodeBase64(u.user) ?: return null
                u.profile(Protocol.SHADOWSOCKS, pair.substringAfter(':'))
                    .copy(method = pair.substringBefore(':').lowercase())
                    .takeIf { it.method.isNotBlank() && it.secret.isNotBlank() }
            }
            "hysteria2", "hy2" -> u.profile(Protocol.HYSTERIA2, decode(u.user)).copy(
                network = "hysteria",
                security = "tls",
                sni = u.q("sni"),
                alpn = u.q("alpn"),
                obfsPassword = if (u.q("obfs").equals("salamander", true)) u.q("obfs-password") else "",
                pinnedPeerCertSha256 = u.q("pinSHA256"),
                verifyPeerCertByName = u.q("vcn"),
                echConfigList = u.q("ech"),
                finalMask = u.q("fm"),
                allowInsecure = u.flag("insecure"),
                hopPorts = u.q("mport"),
                hopInterval = u.q("hopInterval"),
                upBandwidth = u.q("up"),
                downBandwidth = u.q("down"),
            )
            "socks", "socks5" -> {
                // The user part is plain or base64 "user:pass". Without ':' the secret is ""; an
                // empty user part leaves both user and secret empty.
                val user = decode(u.user).let { if (it.isEmpty() || ':' in it) it else decodeBase64(it).orEmpty() }
                u.profile(Protocol.SOCKS, user.substringAfter(':', "")).copy(user = user.substringBefore(':'))
            }
            "wireguard", "wg" -> u.profile(Protocol.WIREGUARD, decode(u.user)).copy(
                network = "udp",
                publicKey = u.q("publickey"),
                wgPresharedKey = u.q("presharedkey"),
                wgAddress = u.q("address"),
                wgReserved = u.q("reserved"),
                wgMtu = u.q("mtu").toIntOrNull() ?: 0,
                finalMask = u.q("fm"),
            )
            else -> null
        }?.takeIf { it.address.isNotBlank() && it.port in 1..65535 }
    }

    /** Ссылка `scheme://user@host:port?query#name`, разобранная без java.net.URI: base64 в user его ломает. */
    private class Parts(link: String) {
        val user: String
        val host: String
        val port: Int
        val name: String
        val description: String
        private val query: Map<String, String>

        /**
         * Splits the link in a fixed order: fragment, then query, then the user@host:port
         * authority.
         */
        init {
            val rest = link.substringAfter("://")
            // The fragment is everything after the first '#', percent-decoded; it holds the name
            // and an optional description.
            val fragment = decode(rest.substringAfter('#', ""))
            val main = rest.substringBefore('#')
            // Pairs without '=' are dropped and values are percent-decoded, but keys are not; for
            // a repeated key the later value wins.
            query = main.substringAfter('?', "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
            // Trailing slashes are trimmed, so "host:443/?type=ws" gives "host:443".
            val authority = main.substringBefore('?').trimEnd('/')
            // The user part is split at the last '@', so an '@' inside the user part is kept; with
            // no '@' it is "".
            user = authority.substringBeforeLast('@', "")
            val hostPort = authority.substringAfterLast('@')
            // "[::1]:443" gives host "::1"; otherwise the host is everything before the last ':'.
            host = if (hostPort.startsWith("[")) hostPort.substringAfter('[').substringBefore(']')
            else hostPort.substringBeforeLast(':')
            // A missing or non-numeric port becomes 0, which the later range check rejects.
            port = hostPort.substringAfterLast(':').toIntOrNull() ?: 0
            name = fragment.substringBefore("?serverDescription=")
            // The description follows "?serverDescription=" in base64; if it does not decode, the
            // description is empty.
            description = fragment.substringAfter("?serverDescription=", "")
                .let { if (it.isEmpty()) "" else decodeBase64(it).orEmpty() }
        }

        /**
         * A missing key reads as "", so callers never see null.
         */
        fun q(key: String) = query[key].orEmpty().trim()
        /**
         * Only "1" or "true", in any case, counts as set.
         */
        fun flag(key: String) = q(key) == "1" || q(key).equals("true", true)

        /**
         * id stays empty until finish fills it in; a blank name becomes "host:port".
         */
        fun profile(protocol: Protocol, secret: String) = ServerProfile(
            "", name.ifBlank { "$host:$port" }, protocol, host, port, secret, description = description,
        )
    }

    /** `vmess://` + base64 JSON, как его пишет [ShareLink]. */
    private fun vmess(body: String): ServerProfile? {
        // A '#' suffix is cut off before decoding. A non-base64 body gives null, but decoded text
        // that is not JSON throws, which parseMany turns into a skipped line.
        val o = json.parseToJsonElement(decodeBase64(body.substringBefore('#')) ?: return null) as? JsonObject ?: return null
        fun s(key: String) = (o[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val net = normalizeNetwork(s("net"))
        // The meaning of "type" depends on net: it is the header type for tcp-like networks, the
        // mode for grpc and the mode for xhttp; for grpc, "path" holds the service name.
        val type = s("type").takeIf { it != "none" }.orEmpty()
        val ps = s("ps")
        // The profile needs an address, a port in 1..65535 and a non-blank id.
        return ServerProfile(
            "", ps.substringBefore("?serverDescription=").ifBlank { "${s("add")}:${s("port")}" }, Protocol.VMESS,
            s("add").removePrefix("[").removeSuffix("]"), s("port").toIntOrNull() ?: 0, s("id"),
            method = s("scy").ifBlank { "auto" },
            network = net,
            headerType = if (net == "grpc" || net == "xhttp") "" else type,
            grpcMode = if (net == "grpc") type else "",
            xhttpMode = if (net == "xhttp") type else "",
            host = s("host"),
            path = if (net == "grpc") "" else s("path"),
            serviceName = if (net == "grpc") s("path") else "",
            security = s("tls").takeIf { it != "none" }.orEmpty(),
            sni = s("sni"),
            alpn = s("alpn"),
            fingerprint = s("fp"),
            authority = s("authority"),
            pinnedPeerCertSha256 = s("pcs"),
            verifyPeerCertByName = s("vcn"),
            allowInsecure = s("allowInsecure") == "1" || s("allowInsecure").equals("true", true),
            description = ps.substringAfter("?serverDescription=", "").let { if (it.isEmpty()) "" else decodeBase64(it).orEmpty() },
        ).takeIf { it.address.isNotBlank() && it.port in 1..65535 && it.secret.isNotBlank() }
    }

    /**
     * An outbound whose protocol is not in this set, such as freedom or blackhole, is never taken
     * as the server.
     */
    private val xrayProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "hysteria", "hysteria2", "wireguard")

    /** Конфиги Xray (один или массив): первый исходящий сервера каждого конфига — профиль Xray JSON. */
    private fun xrayJson(root: JsonElement, subscriptionId: String?): List<ServerProfile> =
        (if (root is JsonArray) root else listOf(root)).mapNotNull { config ->
            val c = config as? JsonObject ?: return@mapNotNull null
            // The first outbound with a server protocol is chosen; a config without one yields no
            // profile.
            val out = (c["outbounds"] as? JsonArray)?.firstNotNullOfOrNull { o ->
                (o as? JsonObject)?.takeIf { (it["protocol"] as? JsonPrimitive)?.contentOrNull in xrayProtocols }
            } ?: return@mapNotNull null
            val protocol = (out["protocol"] as JsonPrimitive).content
            val settings = out["settings"] as? JsonObject
            // The server entry is the first element of vnext, servers or peers, whichever exists
            // first.
            val server = listOf("vnext", "servers", "peers").firstNotNullOfOrNull { (settings?.get(it) as? JsonArray)?.firstOrNull() as? JsonObject }
            // The address comes from the server entry, a WireGuard peer endpoint, or an address
            // placed directly in settings.
            val address = (server?.get("address") ?: server?.get("endpoint") ?: settings?.get("address")) as? JsonPrimitive
            // A WireGuard endpoint holds the port, so "vpn.example:51820" gives host
            // "vpn.example".
            val host = address?.contentOrNull.orEmpty().let { if (protocol == "wireguard") it.substringBeforeLast(':') else it }
            // The port is read from a port field if present, otherwise from the text after the
            // last ':' of the address; if neither works it is 0.
            val port = ((server?.get("port") ?: settings?.get("port")) as? JsonPrimitive)?.intOrNull
                ?: address?.contentOrNull?.substringAfterLast(':')?.toIntOrNull() ?: 0
            val name = (c["remarks"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: "$host:$port"
            // The profile is stored as XRAY_JSON, with the protocol name in method and the whole
            // outbound in rawOutbound; ConfigBuilder later uses that outbound retagged as "proxy".
            // The link is left empty.
            finish(
                ServerProfile("", name, Protocol.XRAY_JSON, host, port, method = protocol, rawOutbound = out.toString()),
                subscriptionId, "",
            )
        }
}
