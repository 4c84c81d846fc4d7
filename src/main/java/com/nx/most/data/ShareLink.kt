/*
 * Builds a share-link string from a ServerProfile, with the URI layout chosen by protocol. VLESS,
 * Trojan, Hysteria2 and WireGuard links put the URL-encoded secret before host:port, then add a
 * query string built from name/value pairs. VMess instead serializes a JSON object and
 * base64-encodes it whole. Shadowsocks and SOCKS links put the credentials in the user part. The
 * private helpers hold no state and are shared by every branch.
 */
package com.nx.most.data

import java.net.URLEncoder
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ShareLink {
    /**
     * URLEncoder does form encoding and turns a space into "+", while a literal plus becomes %2B,
     * so this replace only rewrites spaces: "my name" gives "my%20name".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * An address that contains a colon is taken as IPv6 and bracketed, so "::1" with port 443
     * gives "[::1]:443".
     */
    private fun hostPort(p: ServerProfile): String = "${if (p.address.contains(':')) "[${p.address}]" else p.address}:${p.port}"

    /**
     * Pairs with a blank value are dropped entirely, so unset profile fields add no key. Only
     * values are encoded, not keys. If every value is blank, the result is empty and the link has
     * a bare "?" before the "#".
     */
    private fun query(params: List<Pair<String, String>>): String =
        params.filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${enc(it.second)}" }

    // Profile name, with a non-blank description appended base64-encoded as serverDescription.
    private fun fullName(p: ServerProfile): String =
        if (p.description.isBlank()) p.name else "${p.name}?serverDescription=${
            Base64.getEncoder().encodeToString(p.description.toByteArray(Charsets.UTF_8))
        }"

    fun encode(p: ServerProfile): String = when (p.protocol) {
        Protocol.VLESS, Protocol.TROJAN -> {
            // A blank network falls back to "tcp", and that value decides which keys are used
            // below.
            val net = p.network.ifBlank { "tcp" }
            val params = buildList {
                // Only VLESS carries encryption, which defaults to "none".
                if (p.protocol == Protocol.VLESS) add("encryption" to p.method.ifBlank { "none" })
                add("flow" to p.flow)
                add("security" to p.security.ifBlank { "none" })
                add("type" to net)
                add("headerType" to p.headerType)
                add("host" to p.host)
                // For kcp the path field is sent under the key "seed" instead of "path".
                add(if (net == "kcp") "seed" to p.path else "path" to p.path)
                add("serviceName" to p.serviceName)
                // The single "mode" key carries grpcMode for grpc and xhttpMode for any other
                // network. A blank value is later dropped by query.
                add("mode" to if (net == "grpc") p.grpcMode else p.xhttpMode)
                add("authority" to p.authority)
                add("extra" to p.xhttpExtra)
                add("sni" to p.sni)
                add("fp" to p.fingerprint)
                add("alpn" to p.alpn)
                add("pbk" to p.publicKey)
                add("sid" to p.shortId)
                add("spx" to p.spiderX)
                add("pqv" to p.mldsa65Verify)
                add("ech" to p.echConfigList)
                add("pcs" to p.pinnedPeerCertSha256)
                add("vcn" to p.verifyPeerCertByName)
                add("fm" to p.finalMask)
                // The key is present only when the flag is true.
                if (p.allowInsecure) add("allowInsecure" to "1")
            }
            val scheme = if (p.protocol == Protocol.VLESS) "vless" else "trojan"
            "$scheme://${enc(p.secret)}@${hostPort(p)}?${query(params)}#${enc(fullName(p))}"
        }
        Protocol.VMESS -> {
            val net = p.network.ifBlank { "tcp" }
            val obj = buildJsonObject {
                // The port is written as a string, and "aid" is always "0".
                put("v", "2"); put("ps", fullName(p)); put("add", p.address); put("port", p.port.toString())
                put("id", p.secret); put("aid", "0"); put("scy", p.method.ifBlank { "auto" })
                put("net", net)
                // "type" is overloaded: it holds the gRPC mode, the xhttp mode, or otherwise the
                // header type with a default of "none".
                put("type", when (net) { "grpc" -> p.grpcMode; "xhttp" -> p.xhttpMode; else -> p.headerType.ifBlank { "none" } })
                // For grpc, the "path" field carries serviceName.
                put("host", p.host); put("path", if (net == "grpc") p.serviceName else p.path)
                put("tls", p.security); put("sni", p.sni); put("alpn", p.alpn); put("fp", p.fingerprint)
                // Optional fields are written only when set.
                if (p.authority.isNotBlank()) put("authority", p.authority)
                if (p.pinnedPeerCertSha256.isNotBlank()) put("pcs", p.pinnedPeerCertSha256)
                if (p.verifyPeerCertByName.isNotBlank()) put("vcn", p.verifyPeerCertByName)
                if (p.allowInsecure) put("allowInsecure", "1")
            }
            "vmess://" + Base64.getEncoder().encodeToString(obj.toString().toByteArray())
        }
        Protocol.SHADOWSOCKS -> {
            // "2022-" methods put method and secret in plain form, each URL-encoded. Any other
            // method uses unpadded base64url of "method:secret".
            val user = if (p.method.startsWith("2022-")) "${enc(p.method)}:${enc(p.secret)}"
            else Base64.getUrlEncoder().withoutPadding().encodeToString("${p.method}:${p.secret}".toByteArray())
            "ss://$user@${hostPort(p)}#${enc(fullName(p))}"
        }
        Protocol.HYSTERIA2 -> {
            val params = buildList {
                add("sni" to p.sni); add("alpn" to p.alpn)
                // Salamander obfuscation is carried as an explicit obfs/obfs-password pair.
                if (p.obfsPassword.isNotBlank()) {
                    add("obfs" to "salamander")
                    add("obfs-password" to p.obfsPassword)
                }
                add("pinSHA256" to p.pinnedPeerCertSha256)
                add("vcn" to p.verifyPeerCertByName)
                add("ech" to p.echConfigList)
                add("fm" to p.finalMask)
                if (p.allowInsecure) add("insecure" to "1")
                add("mport" to p.hopPorts)
                add("hopInterval" to p.hopInterval)
                add("up" to p.upBandwidth)
                add("down" to p.downBandwidth)
            }
            "hysteria2://${enc(p.secret)}@${hostPort(p)}?${query(params)}#${enc(fullName(p))}"
        }
        Protocol.SOCKS -> {
            // An empty user gives no userinfo and no "@".
            val auth = if (p.user.isEmpty()) "" else Base64.getUrlEncoder().withoutPadding().encodeToString("${p.user}:${p.secret}".toByteArray()) + "@"
            "socks://$auth${hostPort(p)}#${enc(fullName(p))}"
        }
        Protocol.WIREGUARD -> {
            // An MTU of zero or less becomes an empty string, so query omits it.
            val params = listOf("publickey" to p.publicKey, "presharedkey" to p.wgPresharedKey, "address" to p.wgAddress,
                "reserved" to p.wgReserved, "mtu" to if (p.wgMtu > 0) "${p.wgMtu}" else "", "fm" to p.finalMask)
            "wireguard://${enc(p.secret)}@${hostPort(p)}?${query(params)}#${enc(fullName(p))}"
        }
        // A raw xray-json config has no share-link form.
        Protocol.XRAY_JSON -> ""
    }
}
