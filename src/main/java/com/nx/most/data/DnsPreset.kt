/*
 * Each preset pairs a display title with the DoH endpoint URL it resolves through.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

/** Пресеты DoH (DNS-over-HTTPS). */
@Serializable
enum class DnsPreset(val title: String, val address: String) {
    /**
     * Uses the same endpoint as CLOUDFLARE; only the title differs.
     */
    PROVIDER("Как в профиле провайдера", "https://1.1.1.1/dns-query"),
    CLOUDFLARE("Cloudflare", "https://1.1.1.1/dns-query"),
    GOOGLE("Google", "https://8.8.8.8/dns-query"),
    QUAD9("Quad9", "https://9.9.9.9/dns-query"),
    ADGUARD("AdGuard (без рекламы)", "https://dns.adguard-dns.com/dns-query"),
}
