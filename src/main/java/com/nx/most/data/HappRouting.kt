/*
 * Reads routing-profile links. It checks the prefix, base64-decodes the segment after the action
 * word, and reads a JSON object with case-insensitive keys into a Profile with defaults for
 * missing fields. apply() then turns a Profile into TunnelRouting: block, proxy and direct rules,
 * with geo categories rewritten to the provider's own files and unknown categories dropped.
 * sameRules compares two profiles while ignoring the name.
 */
package com.nx.most.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Профиль маршрутизации провайдера — ссылка `happ://routing/add/<base64 JSON>` (или `onadd`),
 * `happ://routing/off` выключает правила. Подписка присылает её заголовком `routing` или строкой тела.
 */
object HappRouting {

    private const val PREFIX = "happ://routing/"

    /** DNS-сервер профиля: [address] уходит в конфиг ядра, [text] показывается пользователю. */
    data class Server(val address: String, val text: String)

    /** [remote] — DNS через VPN, [domestic] — для сайтов, которые идут напрямую. */
    data class Dns(val remote: Server? = null, val domestic: Server? = null)

    data class Profile(
        val name: String,
        val globalProxy: Boolean,
        val directSites: List<String>,
        val directIp: List<String>,
        val proxySites: List<String>,
        val proxyIp: List<String>,
        val blockSites: List<String>,
        val blockIp: List<String>,
        val dns: Dns,
        val domainStrategy: DomainStrategy,
        val geoipUrl: String?,
        val geositeUrl: String?,
    ) {
        /**
         * Recomputed on every read: true when any IP list has an entry starting with "geoip:", in
         * any letter case; usesGeosite does the same for site lists.
         */
        val usesGeoip: Boolean get() = (directIp + proxyIp + blockIp).any { it.startsWith("geoip:", true) }
        val usesGeosite: Boolean get() = (directSites + proxySites + blockSites).any { it.startsWith("geosite:", true) }

        /** Те же правила, DNS и базы; имя не в счёт. */
        fun sameRules(other: Profile?): Boolean = other != null && copy(name = other.name) == other
    }

    /** Профиль, переложенный на правила туннеля; [rules] — те же, что в [routing]. */
    data class Applied(val routing: TunnelRouting) {
        val rules: List<RoutingRule> get() = routing.rules
    }

    /**
     * Leading and trailing whitespace is ignored, and the prefix matches in any letter case.
     */
    fun isLink(text: String): Boolean = text.trim().startsWith(PREFIX, ignoreCase = true)

    fun isOff(text: String): Boolean = text.trim().equals(PREFIX + "off", ignoreCase = true)

    /** Профиль из ссылки; null для `off` и для ссылки, которая не читается. */
    fun parse(link: String): Profile? {
        // Off links give null, just like unreadable ones; callers use isOff to tell them apart.
        if (!isLink(link) || isOff(link)) return null
        val body = link.trim().substring(PREFIX.length).substringAfter('/')
        val text = LinkParser.decodeBase64(body) ?: return null
        val o = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        // Keys are matched case-insensitively and the first match wins; a non-primitive or missing
        // value becomes "".
        fun s(key: String) = (o.entries.firstOrNull { it.key.equals(key, true) }?.value as? JsonPrimitive)
            ?.contentOrNull?.trim().orEmpty()
        // Numbers are kept as text, while JSON nulls and blank strings are dropped; a missing key
        // or a non-array gives an empty list.
        fun list(key: String) = (o.entries.firstOrNull { it.key.equals(key, true) }?.value as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()
        fun dns(kind: String): Server? {
            val domain = s("${kind}DNSDomain")
            val ip = s("${kind}DNSIP")
            return when {
                s("${kind}DNSType").equals("DoH", true) && (domain.isNotEmpty() || ip.isNotEmpty()) -> {
                    val url = domain.ifEmpty { "https://$ip/dns-query" }
                    Server(url, url)
                }
                // A bare IP without DoH becomes a plain UDP server, marked "(UDP)" in the
                // displayed text; with neither domain nor IP there is no server.
                ip.isNotEmpty() -> Server(ip, "$ip (UDP)")
                else -> null
            }
        }
        // GlobalProxy is on unless the text is exactly "false" in any case, an unknown
        // DomainStrategy falls back to AUTO, and blank base URLs become null.
        return Profile(
            name = s("Name").ifEmpty { "Без названия" },
            globalProxy = !s("GlobalProxy").equals("false", true),
            directSites = list("DirectSites"),
            directIp = list("DirectIp"),
            proxySites = list("ProxySites"),
            proxyIp = list("ProxyIp"),
            blockSites = list("BlockSites"),
            blockIp = list("BlockIp"),
            dns = Dns(dns("Remote"), dns("Domestic")),
            domainStrategy = DomainStrategy.entries.firstOrNull { it.xray.equals(s("DomainStrategy"), true) }
                ?: DomainStrategy.AUTO,
            geoipUrl = s("Geoipurl").ifEmpty { null },
            geositeUrl = s("Geositeurl").ifEmpty { null },
        )
    }

    /**
     * Правила туннеля из профиля. Категории своих баз провайдера ([siteExt], [ipExt]) читаются
     * из этих файлов; категорий, которых нет в загруженных базах [geo], в правилах нет.
     */
    fun apply(profile: Profile, geo: GeoTags?, siteExt: String?, ipExt: String?): Applied {
        // With siteExt set, "geosite:x" becomes "ext:<siteExt>:x" and is no longer checked against
        // geo. Plain geosite entries are kept only if geo has the category; a null geo, or one
        // with no sites loaded, keeps everything.
        fun sites(list: List<String>) = list.map { v ->
            if (siteExt != null && v.startsWith("geosite:", true)) "ext:$siteExt:${v.substringAfter(':')}" else v
        }.filter { v -> geo == null || geo.sites.isEmpty() || !v.startsWith("geosite:", true) || geo.hasSite(v.substringAfter(':')) }
        fun ips(list: List<String>) = list.map { v ->
            if (ipExt != null && v.startsWith("geoip:", true)) "ext:$ipExt:${v.substringAfter(':')}" else v
        }.filter { v -> geo == null || geo.ips.isEmpty() || !v.startsWith("geoip:", true) || geo.hasIp(v.substringAfter(':')) }
        // The rule list stays in the order block, proxy, direct; a rule left with neither domains
        // nor IPs is dropped.
        val rules = listOf(
            RoutingRule(RuleAction.BLOCK, sites(profile.blockSites), ips(profile.blockIp)),
            RoutingRule(RuleAction.PROXY, sites(profile.proxySites), ips(profile.proxyIp)),
            RoutingRule(RuleAction.DIRECT, sites(profile.directSites), ips(profile.directIp)),
        ).filter { it.domains.isNotEmpty() || it.ips.isNotEmpty() }
        return Applied(TunnelRouting(profile.globalProxy, rules, profile.domainStrategy, profile.dns))
    }
}
