package com.nx.most.data

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HappRoutingTest {
    /**
     * Standard base64 with padding, appended to the add prefix.
     */
    private fun link(json: String) = "happ://routing/add/" + Base64.getEncoder().encodeToString(json.toByteArray())

    /**
     * Starts right after the name field, so it fits into `{"Name":"...",` templates. The blank " "
     * in DirectSites must not survive parsing.
     */
    private val body = """"GlobalProxy":"false","DirectSites":["geosite:ru","domain:example.ru"," "],"DirectIp":["geoip:ru","10.0.0.0/8"],
        "ProxySites":["geosite:youtube","geosite:missing"],"BlockSites":["geosite:category-ads"],
        "RemoteDNSType":"DoH","RemoteDNSDomain":"https://cloudflare-dns.com/dns-query","RemoteDNSIP":"1.1.1.1",
        "DomesticDNSType":"DoU","DomesticDNSIP":"77.88.8.8","Geoipurl":"https://example.org/geoip.dat",
        "Geositeurl":"https://example.org/geosite.dat","DomainStrategy":"IPIfNonMatch"}"""
    /**
     * !! makes every test fail if this link does not parse.
     */
    private val profile = HappRouting.parse(link("""{"Name":"Провайдер",$body"""))!!

    @Test
    fun `routing link parses into a profile`() {
        // Expected DNS pair: the DoH server repeats its URL as its second value, while the DoU
        // server's second value gets " (UDP)" appended.
        val dns = HappRouting.Dns(
            HappRouting.Server("https://cloudflare-dns.com/dns-query", "https://cloudflare-dns.com/dns-query"),
            HappRouting.Server("77.88.8.8", "77.88.8.8 (UDP)"),
        )
        // The string "false" for GlobalProxy must read as false, the blank direct site must be
        // dropped, and geosite:missing is still kept at this stage.
        assertEquals(
            HappRouting.Profile("Провайдер", false, listOf("geosite:ru", "domain:example.ru"), listOf("geoip:ru", "10.0.0.0/8"),
                listOf("geosite:youtube", "geosite:missing"), emptyList(), listOf("geosite:category-ads"), emptyList(), dns,
                DomainStrategy.IP_IF_NON_MATCH, "https://example.org/geoip.dat", "https://example.org/geosite.dat"),
            profile,
        )
        // isOff must accept surrounding spaces and upper case, while parse returns null for the
        // off link.
        assertTrue(HappRouting.isOff(" happ://routing/OFF "))
        assertNull(HappRouting.parse("happ://routing/off"))
        assertFalse(HappRouting.isOff(link("{}")))

        // sameRules ignores the name: the same body under another name matches, while different
        // rules or null do not.
        assertTrue(profile.sameRules(HappRouting.parse(link("""{"Name":"Другое имя",$body"""))))
        assertFalse(profile.sameRules(HappRouting.parse(link("""{"Name":"Провайдер","DirectSites":["geosite:ru"]}"""))))
        assertFalse(profile.sameRules(null))
    }

    @Test
    fun `provider profile becomes tunnel rules`() {
        val active = ProviderRouting.available(link("""{"Name":"Провайдер",$body"""), null)
        val ext = GeoSources.source(GeoSources.Kind.SITE, profile.geositeUrl).file
        // The main bases have site tags ru, youtube and category-ads and IP tag ru. Because
        // missing is absent, geosite:missing must vanish from the proxy rule.
        val main = GeoTags(setOf("ru", "youtube", "category-ads"), setOf("ru"))

        // Только основные базы: категорий, которых в них нет, в правилах нет.
        val routing = ProviderRouting.tunnel(active, main)
        // Expected order is block, then proxy, then direct, with the direct rule carrying both
        // domains and IPs.
        assertEquals(
            listOf(
                RoutingRule(RuleAction.BLOCK, listOf("geosite:category-ads")),
                RoutingRule(RuleAction.PROXY, listOf("geosite:youtube")),
                RoutingRule(RuleAction.DIRECT, listOf("geosite:ru", "domain:example.ru"), listOf("geoip:ru", "10.0.0.0/8")),
            ),
            routing.rules,
        )
        assertEquals(listOf(false, DomainStrategy.IP_IF_NON_MATCH, profile.dns), listOf(routing.globalProxy, routing.domainStrategy, routing.dns))

        // Своя база сайтов провайдера скачана — категории сайтов берутся из неё.
        val withExt = ProviderRouting.apply(active, GeoTags(main.sites, main.ips, mapOf(ext to setOf("ru"))))!!
        assertEquals(listOf("ext:$ext:ru", "domain:example.ru"), withExt.rules.last().domains)
        assertEquals(listOf("geoip:ru", "10.0.0.0/8"), withExt.rules.last().ips)
        // With no active profile, apply returns null.
        assertNull(ProviderRouting.apply(null, main))
    }
}
