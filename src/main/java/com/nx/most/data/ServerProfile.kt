package com.nx.most.data

import kotlinx.serialization.Serializable

/**
 * Only id, name, protocol, address and port lack defaults, so serialized data must hold them.
 * Every other field may be absent and decodes to its default, an empty string or 0 meaning unset.
 * Property names are the serialized keys: renaming one stops stored values from matching it, and a
 * new field needs a default for older data to keep decoding.
 */
@Serializable
data class ServerProfile(
    val id: String,
    val name: String,
    val protocol: Protocol,
    val address: String,
    val port: Int,
    /** VMess UUID, VLESS UUID, Shadowsocks password, Trojan/Hysteria password, WireGuard private key. */
    val secret: String = "",
    /** Shadowsocks cipher. */
    val method: String = "",
    /** VLESS XTLS flow, e.g. xtls-rprx-vision. */
    val flow: String = "",
    val network: String = "tcp",
    val headerType: String = "",
    val host: String = "",
    val path: String = "",
    val serviceName: String = "",
    val grpcMode: String = "",
    val authority: String = "",
    val xhttpMode: String = "",
    val xhttpExtra: String = "",
    val security: String = "",
    val sni: String = "",
    val fingerprint: String = "",
    val alpn: String = "",
    val allowInsecure: Boolean = false,
    val pinnedPeerCertSha256: String = "",
    val verifyPeerCertByName: String = "",
    /** REALITY public key. */
    val publicKey: String = "",
    val shortId: String = "",
    val spiderX: String = "",
    val mldsa65Verify: String = "",
    val obfsPassword: String = "",
    val echConfigList: String = "",
    val finalMask: String = "",
    val description: String = "",
    val rawOutbound: String = "",
    val chainOutbounds: String = "",
    /** User-managed balancer JSON. Empty when unused. */
    val balancer: String = "",
    /** HTTP/SOCKS5 username (password is [secret]). */
    val user: String = "",
    /** Hysteria2 port-hopping range, e.g. "443-2000". */
    val hopPorts: String = "",
    /** Hysteria2 hop interval, e.g. "30s". */
    val hopInterval: String = "",
    /** Hysteria2 bandwidth. */
    val upBandwidth: String = "",
    val downBandwidth: String = "",
    val wgAddress: String = "",
    val wgPresharedKey: String = "",
    val wgReserved: String = "",
    /** WireGuard MTU; 0 when unset. */
    val wgMtu: Int = 0,
    val subscriptionId: String? = null,
    val link: String = "",
)
