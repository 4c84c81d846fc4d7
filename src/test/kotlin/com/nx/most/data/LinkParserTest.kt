/*
 * Checks LinkParser on subscription text in several formats and checks that ShareLink.encode
 * round-trips. Results are compared through summary(), which reduces each profile to protocol,
 * name, address:port and secret, and then protocol-specific fields are checked one by one. The
 * tests cover plain and base64 share-link lists, then Clash YAML, sing-box JSON and Xray JSON
 * configs. The last test encodes profiles with many optional fields set and parses them back.
 */
package com.nx.most.data

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class LinkParserTest {
    /**
     * Standard alphabet with padding. The ss link below uses the URL-safe alphabet without
     * padding, so both encodings reach the parser.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * One string per profile, for example "SHADOWSOCKS SS ss.example.org:8388 ss-pass", so whole
     * lists compare at once.
     */
    private fun summary(list: List<ServerProfile>) = list.map { "${it.protocol} ${it.name} ${it.address}:${it.port} ${it.secret}" }

    private val links = listOf(
        "vless://0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d@vl.example.org:443?security=reality&type=tcp&flow=xtls-rprx-vision&sni=www.microsoft.com&pbk=PUB&sid=ab12&fp=chrome#VL",
        "vmess://" + b64("""{"v":"2","ps":"VM","add":"vm.example.org","port":"8443","id":"uuid-vm","aid":"0","scy":"auto","net":"ws","type":"none","host":"cdn.example.org","path":"/ws","tls":"tls","sni":"cdn.example.org"}"""),
        "# комментарий",
        "trojan://tr-pass@tr.example.org:443?security=tls&type=grpc&serviceName=svc&sni=tr.example.org#TR",
        "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:ss-pass".toByteArray()) + "@ss.example.org:8388#SS",
        "hy2://hy-pass@hy.example.org:443?sni=hy.example.org&obfs=salamander&obfs-password=ob&mport=20000-30000#HY",
        "socks://" + b64("user:pw") + "@127.0.0.1:1080#SO",
        "unknown://x@y:1#skip",
        "wireguard://PRIV%3D@wg.example.org:51820?publickey=PUB%3D&address=10.0.0.2%2F32&mtu=1280#WG",
    )

    /**
     * The order follows the input. The vmess name comes from ps in its JSON, and the socks secret
     * is the part after "user:" in its base64 userinfo. The WireGuard secret is the URL-decoded
     * private key, so PRIV%3D becomes PRIV=.
     */
    private val expected = listOf(
        "VLESS VL vl.example.org:443 0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d",
        "VMESS VM vm.example.org:8443 uuid-vm",
        "TROJAN TR tr.example.org:443 tr-pass",
        "SHADOWSOCKS SS ss.example.org:8388 ss-pass",
        "HYSTERIA2 HY hy.example.org:443 hy-pass",
        "SOCKS SO 127.0.0.1:1080 pw",
        "WIREGUARD WG wg.example.org:51820 PRIV=",
    )

    @Test
    fun `share links, plain or base64, become servers`() {
        val text = links.joinToString("\n")
        // plainText runs before parseMany; the second argument is the subscription id that every
        // parsed profile must carry.
        val plain = LinkParser.parseMany(LinkParser.plainText(text), "sub")
        assertEquals(expected, summary(plain))
        // Destructuring a list stops at five components, so the last two servers come from the
        // list after dropping five.
        val (vl, vm, tr, ss, hy) = plain
        val (so, wg) = plain.drop(5)
        assertEquals(listOf("reality", "xtls-rprx-vision", "PUB", "ab12", "chrome"), listOf(vl.security, vl.flow, vl.publicKey, vl.shortId, vl.fingerprint))
        // A vmess headerType of "none" must become an empty string.
        assertEquals(listOf("ws", "cdn.example.org", "/ws", "tls", ""), listOf(vm.network, vm.host, vm.path, vm.security, vm.headerType))
        assertEquals(listOf("grpc", "svc"), listOf(tr.network, tr.serviceName))
        assertEquals("aes-256-gcm", ss.method)
        // The hy2 link has no security parameter, yet security is expected to be tls, and mport
        // becomes hopPorts.
        assertEquals(listOf("ob", "20000-30000", "tls"), listOf(hy.obfsPassword, hy.hopPorts, hy.security))
        assertEquals("user", so.user)
        // %2F decodes to / in the address; the MTU is compared as text.
        assertEquals(listOf("PUB=", "10.0.0.2/32", "1280"), listOf(wg.publicKey, wg.wgAddress, "${wg.wgMtu}"))
        assertEquals(setOf("sub"), plain.map { it.subscriptionId }.toSet())

        // The same lines base64-encoded as one block must give equal profiles; ids are blanked on
        // both sides before comparing.
        val wrapped = LinkParser.parseMany(LinkParser.plainText(b64(text)), "sub")
        assertEquals(plain.map { it.copy(id = "") }, wrapped.map { it.copy(id = "") })
    }

    @Test
    fun `clash yaml, sing-box and xray json become servers`() {
        // trimMargin strips everything up to each |. The proxies list sits between a top-level
        // mixed-port and proxy-groups, and a snell entry must be skipped.
        val clash = """
            |mixed-port: 7890
            |proxies:
            |  - name: VL
            |    type: vless
            |    server: vl.example.org
            |    port: 443
            |    uuid: uuid-vl
            |    network: ws
            |    tls: true
            |    servername: vl.example.org
            |    ws-opts: {path: /ws, headers: {Host: cdn.example.org}}
            |  - {name: SS, type: ss, server: ss.example.org, port: 8388, cipher: AES-256-GCM, password: ss-pass}
            |  - {name: HY, type: hysteria2, server: hy.example.org, port: 443, password: hy-pass}
            |  - {name: skip, type: snell, server: x.example.org, port: 1, psk: x}
            |proxy-groups: []
            |""".trimMargin()
        val fromClash = LinkParser.parseMany(clash, "sub")
        // Only three of the four proxies survive; the snell entry yields nothing.
        assertEquals(listOf("VLESS VL vl.example.org:443 uuid-vl", "SHADOWSOCKS SS ss.example.org:8388 ss-pass", "HYSTERIA2 HY hy.example.org:443 hy-pass"), summary(fromClash))
        // ws-opts headers.Host must map to host, and tls: true to security tls.
        assertEquals(listOf("ws", "cdn.example.org", "/ws", "tls"), fromClash[0].let { listOf(it.network, it.host, it.path, it.security) })
        // The cipher AES-256-GCM must come out in lower case.
        assertEquals("aes-256-gcm", fromClash[1].method)
        // Ссылка сервера — его share-ссылка, а Clash в base64 тоже читается.
        assertEquals(ShareLink.encode(fromClash[0]), fromClash[0].link)
        // Without a subscription id, base64-wrapped Clash must still give the same summaries.
        assertEquals(summary(fromClash), summary(LinkParser.parseMany(LinkParser.plainText(b64(clash)))))

        // Includes a direct and a selector outbound that must be skipped, and a WireGuard server
        // under endpoints rather than outbounds.
        val singBox = """{"outbounds":[
            {"type":"vless","tag":"VL","server":"vl.example.org","server_port":443,"uuid":"uuid-vl","flow":"xtls-rprx-vision",
             "tls":{"enabled":true,"server_name":"www.microsoft.com","utls":{"enabled":true,"fingerprint":"chrome"},"reality":{"enabled":true,"public_key":"PUB","short_id":"ab"}}},
            {"type":"trojan","tag":"TR","server":"tr.example.org","server_port":443,"password":"tr-pass","tls":{"enabled":true},"transport":{"type":"grpc","service_name":"svc"}},
            {"type":"direct","tag":"direct"},{"type":"selector","tag":"proxy","outbounds":["VL","TR"]}],
          "endpoints":[{"type":"wireguard","tag":"WG","address":["10.0.0.2/32"],"private_key":"PRIV","peers":[{"address":"wg.example.org","port":51820,"public_key":"PUB"}]}]}"""
        val fromSingBox = LinkParser.parseMany(singBox)
        // The WireGuard address and port come from its first peer, and private_key becomes the
        // secret.
        assertEquals(listOf("VLESS VL vl.example.org:443 uuid-vl", "TROJAN TR tr.example.org:443 tr-pass", "WIREGUARD WG wg.example.org:51820 PRIV"), summary(fromSingBox))
        // The nested tls, utls and reality objects must flatten into the profile's sni,
        // fingerprint, security, publicKey and shortId.
        assertEquals(listOf("reality", "PUB", "ab", "chrome", "www.microsoft.com"), fromSingBox[0].let { listOf(it.security, it.publicKey, it.shortId, it.fingerprint, it.sni) })
        assertEquals(listOf("grpc", "svc", "tls"), fromSingBox[1].let { listOf(it.network, it.serviceName, it.security) })

        // An Xray config becomes one XRAY_JSON profile named after remarks. Its address and port
        // must come from the vless outbound's vnext, not from the freedom one, and method holds
        // that outbound's protocol.
        val xray = """{"remarks":"XR","outbounds":[{"protocol":"freedom"},{"protocol":"vless","settings":{"vnext":[{"address":"x.example.org","port":443}]}}]}"""
        val x = LinkParser.parseMany(xray).single()
        assertEquals(listOf("XRAY_JSON", "XR", "x.example.org", "443", "vless"), listOf("${x.protocol}", x.name, x.address, "${x.port}", x.method))
    }

    @Test
    fun `share link round trip keeps every field it carries`() {
        val desc = "Описание: быстрый сервер"
        // Each profile starts with an empty id and no link or subscription, which matches what the
        // loop clears on the parsed copy. Values include an IPv6 address, an emoji and # in a
        // name, and secrets containing spaces, +, %, /, =, @ and :. The round trip must preserve
        // all of these exactly.
        val profiles = listOf(
            ServerProfile("", "🇩🇪 Берлин #1", Protocol.VLESS, "2001:db8::1", 443, "0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d",
                method = "none", flow = "xtls-rprx-vision", network = "xhttp", host = "cdn.example.org", path = "/x?ed=2048",
                xhttpMode = "packet-up", xhttpExtra = """{"xPaddingBytes":"100-1000"}""", security = "reality", sni = "www.microsoft.com",
                fingerprint = "chrome", alpn = "h2,http/1.1", publicKey = "PUB", shortId = "ab12", spiderX = "/spider",
                mldsa65Verify = "pqv", echConfigList = "ech", pinnedPeerCertSha256 = "pcs", verifyPeerCertByName = "vcn",
                finalMask = "fm", allowInsecure = true, description = desc),
            ServerProfile("", "kcp", Protocol.VLESS, "kcp.example.org", 8443, "uuid", method = "none", network = "kcp",
                headerType = "wechat-video", path = "seed-value"),
            ServerProfile("", "VMess gRPC", Protocol.VMESS, "vm.example.org", 8443, "uuid-vm", method = "aes-128-gcm",
                network = "grpc", grpcMode = "multi", serviceName = "svc", host = "h.example.org", security = "tls",
                sni = "vm.example.org", alpn = "h2", fingerprint = "firefox", authority = "auth", pinnedPeerCertSha256 = "pcs",
                verifyPeerCertByName = "vcn", allowInsecure = true, description = desc),
            ServerProfile("", "VMess ws", Protocol.VMESS, "vm.example.org", 80, "uuid-vm", method = "auto", network = "ws",
                host = "h.example.org", path = "/ws"),
            ServerProfile("", "Trojan gRPC", Protocol.TROJAN, "tr.example.org", 443, "pass word+%", network = "grpc",
                grpcMode = "gun", serviceName = "svc", authority = "auth", security = "tls", sni = "tr.example.org", alpn = "h2",
                fingerprint = "safari", echConfigList = "ech", allowInsecure = true),
            ServerProfile("", "SS 2022", Protocol.SHADOWSOCKS, "ss.example.org", 8388, "a+b/c==", method = "2022-blake3-aes-128-gcm"),
            ServerProfile("", "SS", Protocol.SHADOWSOCKS, "ss.example.org", 8389, "p@ss:word", method = "chacha20-ietf-poly1305", description = desc),
            ServerProfile("", "HY2", Protocol.HYSTERIA2, "hy.example.org", 443, "hy pass", network = "hysteria", security = "tls",
                sni = "hy.example.org", alpn = "h3", obfsPassword = "ob", pinnedPeerCertSha256 = "pin", verifyPeerCertByName = "vcn",
                echConfigList = "ech", finalMask = "fm", allowInsecure = true, hopPorts = "20000-30000", hopInterval = "30s",
                upBandwidth = "50 mbps", downBandwidth = "100 mbps"),
            ServerProfile("", "SOCKS", Protocol.SOCKS, "127.0.0.1", 1080, "p:w", user = "user"),
            ServerProfile("", "WG", Protocol.WIREGUARD, "wg.example.org", 51820, "priv+/=", network = "udp", publicKey = "pub+/=",
                wgPresharedKey = "psk=", wgAddress = "10.0.0.2/32,fd00::2/128", wgReserved = "1,2,3", wgMtu = 1280, finalMask = "fm"),
        )
        // Each link must parse to exactly one profile. After clearing id, link and subscriptionId
        // it must equal the original, and its link must equal the encoded text; the link is also
        // the failure message.
        for (p in profiles) {
            val link = ShareLink.encode(p)
            val back = LinkParser.parseMany(link).single()
            assertEquals(p, back.copy(id = "", link = "", subscriptionId = null), link)
            assertEquals(link, back.link)
        }
    }
}
