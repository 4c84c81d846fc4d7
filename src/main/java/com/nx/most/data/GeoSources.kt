/*
 * Resolves each geo data kind plus an optional custom URL into a Source carrying the download URL
 * and local file name. source() does the resolving; main holds both defaults, and forProfile()
 * builds the list for just the kinds a routing profile uses.
 */
package com.nx.most.data

import java.security.MessageDigest

/** Geo-датники для Xray. Дефолт — основные geoip.dat/geosite.dat. */
object GeoSources {

    const val GEOIP = "geoip.dat"
    const val GEOSITE = "geosite.dat"

    const val DEFAULT_GEOIP_URL =
        "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geoip.dat"
    const val DEFAULT_GEOSITE_URL =
        "https://github.com/Loyalsoldier/v2ray-rules-dat/releases/latest/download/geosite.dat"

    val main: List<Source> = listOf(source(Kind.IP, null), source(Kind.SITE, null))

    enum class Kind { IP, SITE }

    /**
     * @param file имя файла — может отличаться от [kind]-дефолта
     *             (свой URL получает хеш-имя,
     *             чтобы не путать с основным geoip.dat/geosite.dat).
     */
    data class Source(val kind: Kind, val url: String, val file: String) {
        val main: Boolean get() = file == GEOIP || file == GEOSITE
    }

    fun source(kind: Kind, url: String?): Source {
        val default = if (kind == Kind.IP) DEFAULT_GEOIP_URL else DEFAULT_GEOSITE_URL
        val u = url?.trim().orEmpty()
        // The URL is trimmed first and compared ignoring case, so a default URL typed with
        // different capitals still maps to the main file.
        return if (u.isEmpty() || u.equals(default, ignoreCase = true)) {
            Source(kind, default, if (kind == Kind.IP) GEOIP else GEOSITE)
        } else {
            // The first 16 hex characters of the SHA-256 of the trimmed URL give a stable name
            // such as x-<16 hex>.dat, which never equals geoip.dat or geosite.dat.
            Source(kind, u, "x-${sha256(u).take(16)}.dat")
        }
    }

    /** Собрать source-список под конкретный профиль: по [HappRouting.Profile.usesGeoip]/[HappRouting.Profile.usesGeosite]. */
    fun forProfile(p: HappRouting.Profile): List<Source> = buildList {
        if (p.usesGeoip) add(source(Kind.IP, p.geoipUrl))
        if (p.usesGeosite) add(source(Kind.SITE, p.geositeUrl))
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
