/*
 * Enumerates the proxy protocols, each with a display title and a short label of two or three
 * characters.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

@Serializable
enum class Protocol(val title: String, val short: String) {
    VLESS("VLESS", "VL"),
    VMESS("VMess", "VM"),
    TROJAN("Trojan", "TR"),
    SHADOWSOCKS("Shadowsocks", "SS"),
    HYSTERIA2("Hysteria2", "HY2"),
    SOCKS("SOCKS", "SO"),
    WIREGUARD("WireGuard", "WG"),
    XRAY_JSON("Xray", "XR")
}
