/*
 * Checks that ConfigBuilder turns each ServerProfile into Xray-style JSON and that app settings
 * reach the routing and DNS sections. Each test makes a profile with the profile helper and passes
 * it to build. That helper calls ConfigBuilder.build with a SOCKS inbound and empty geo tags, then
 * parses the returned string with kotlinx.serialization so fields can be read back. Before every
 * test the most.data.dir system property is set to a newly created temporary directory.
 */
package com.nx.most.core

import com.nx.most.data.AppSettings
import com.nx.most.data.DnsPreset
import com.nx.most.data.GeoTags
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConfigBuilderTest {
    /**
     * Empty site and IP tag sets, so the builder gets no geosite or geoip categories in these
     * tests.
     */
    private val geo = GeoTags(emptySet(), emptySet())

    @BeforeTest
    fun dataDir() {
        // Runs before each test, so each test sees its own new directory; nothing here deletes it.
        System.setProperty("most.data.dir", Files.createTempDirectory("most-config").toString())
    }

    /**
     * Address is always example.org:443 with secret "secret", and the id is built from the
     * protocol. Extra pairs fill fields by key: method, network, security, publicKey and raw
     * (rawOutbound). A missing key becomes an empty string, except network, which falls back to
     * tcp. Example: profile(Protocol.SHADOWSOCKS, "method" to "aes-256-gcm") gives method
     * aes-256-gcm and network tcp.
     */
    private fun profile(protocol: Protocol, vararg extra: Pair<String, String>): ServerProfile {
        val e = extra.toMap()
        return ServerProfile(
            "id-$protocol", "s", protocol, "example.org", 443, secret = "secret",
            method = e["method"].orEmpty(), network = e["network"] ?: "tcp", security = e["security"].orEmpty(),
            publicKey = e["publicKey"].orEmpty(), rawOutbound = e["raw"].orEmpty(),
        )
    }

    /**
     * The inbound is SOCKS on port 1080 with user u and password p; the per-protocol loop checks
     * the port and user back from the inbounds array.
     */
    private fun build(p: ServerProfile, s: AppSettings = AppSettings()): JsonObject = Json.parseToJsonElement(
        ConfigBuilder.build(p, s, ConfigBuilder.Inbound.Socks(1080, "u", "p"), geo),
    ).jsonObject

    @Test
    fun outboundForEachProtocol() {
        // Each profile maps to the protocol string expected in the first outbound. Hysteria2 is
        // expected as "hysteria". The raw Xray JSON case expects "freedom", taken from its raw
        // outbound, even though the loop also requires that outbound's tag to be "proxy" rather
        // than its own "x".
        val cases = mapOf(
            profile(Protocol.VLESS, "security" to "reality", "publicKey" to "pk") to "vless",
            profile(Protocol.VMESS, "network" to "ws", "security" to "tls") to "vmess",
            profile(Protocol.TROJAN, "network" to "grpc", "security" to "tls") to "trojan",
            profile(Protocol.SHADOWSOCKS, "method" to "aes-256-gcm") to "shadowsocks",
            profile(Protocol.HYSTERIA2) to "hysteria",
            profile(Protocol.SOCKS) to "socks",
            profile(Protocol.WIREGUARD, "publicKey" to "pk") to "wireguard",
            profile(Protocol.XRAY_JSON, "raw" to """{"protocol":"freedom","tag":"x"}""") to "freedom",
        )
        for ((p, protocol) in cases) {
            val root = build(p)
            // The proxy outbound must be first in the outbounds array.
            val out = root["outbounds"]!!.jsonArray.first().jsonObject
            assertEquals("proxy", out["tag"]!!.jsonPrimitive.content)
            assertEquals(protocol, out["protocol"]!!.jsonPrimitive.content)
            // single() also fails if there is more than one inbound.
            val inbound = root["inbounds"]!!.jsonArray.single().jsonObject
            assertEquals(1080, inbound["port"]!!.jsonPrimitive.content.toInt())
            assertEquals("u", inbound["settings"]!!.jsonObject["accounts"]!!.jsonArray[0].jsonObject["user"]!!.jsonPrimitive.content)
        }
        // buildTest takes only the profile; its first outbound must carry the profile's network
        // ("ws") in streamSettings.
        val test = Json.parseToJsonElement(ConfigBuilder.buildTest(profile(Protocol.TROJAN, "network" to "ws"))).jsonObject
        assertEquals("ws", test["outbounds"]!!.jsonArray[0].jsonObject["streamSettings"]!!.jsonObject["network"]!!.jsonPrimitive.content)
    }

    @Test
    fun settingsShowInRoutingAndDns() {
        val vless = profile(Protocol.VLESS)
        val s = AppSettings(torrentDirect = true, blockQuic = true, ipv6 = false, dns = DnsPreset.GOOGLE)
        val root = build(vless, s)
        val rules = root["routing"]!!.jsonObject["rules"].toString()
        // Each enabled setting leaves a marker in the serialized rules: bittorrent for
        // torrentDirect, ::/0 for ipv6 = false, and the quoted port "443" for blockQuic. These are
        // substring checks over the JSON text, not structural matches.
        assertTrue("bittorrent" in rules && "::/0" in rules && "\"443\"" in rules)
        val dns = root["dns"]!!.jsonObject
        assertTrue(DnsPreset.GOOGLE.address in dns["servers"].toString())
        // With ipv6 off, the DNS query strategy must be UseIPv4.
        assertEquals("UseIPv4", dns["queryStrategy"]!!.jsonPrimitive.content)

        // Без этих настроек правил нет; через UDP-сервер (Hysteria2) QUIC не блокируется.
        val off = build(vless, AppSettings(torrentDirect = false, blockQuic = false, ipv6 = true))["routing"].toString()
        // All three settings are reversed here, so none of the three markers may appear.
        assertFalse("bittorrent" in off || "::/0" in off || "\"443\"" in off)
        // The settings s are the same as above, but with a Hysteria2 profile no "443" rule may
        // appear.
        assertFalse("\"443\"" in build(profile(Protocol.HYSTERIA2), s)["routing"].toString())
    }

    @Test
    fun unsupportedProfileThrows() {
        // The raw outbound is not valid JSON.
        val broken = profile(Protocol.XRAY_JSON, "raw" to "{not json")
        val e = assertFailsWith<ConfigBuilder.UnsupportedException> { ConfigBuilder.buildTest(broken) }
        // CoreErrors.describe must return exactly this exception's message.
        assertEquals(e.message, CoreErrors.describe(e))
        // An empty address must also be rejected; a VLESS profile is used to show this.
        assertFailsWith<ConfigBuilder.UnsupportedException> { ConfigBuilder.buildTest(profile(Protocol.VLESS).copy(address = "")) }
    }
}
