package com.nx.most.data

import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** Active filter chips and the user's query for the server list. */
data class ServerFilter(
    val query: String = "",
    val favorites: Boolean = false,
    val responsive: Boolean = false,
    val protocols: Set<String> = emptySet(),
) {
    /**
     * Query words are computed once per filter, not per server; an all-blank query yields no
     * words, so it neither filters nor counts as active.
     */
    private val words: List<String> = normalize(query).split(' ').filter(String::isNotEmpty)

    val active: Boolean
        get() = words.isNotEmpty() || favorites || responsive || protocols.isNotEmpty()

    /** @param latencies ping results by server id; a missing or negative value counts as no answer. */
    fun matches(s: ServerProfile, favoriteIds: Set<String>, latencies: Map<String, Int> = emptyMap()): Boolean {
        if (favorites && s.id !in favoriteIds) return false
        // A server absent from latencies counts as unanswered, same as a negative ping.
        if (responsive && (latencies[s.id] ?: -1) < 0) return false
        if (protocols.isNotEmpty() && s.protocolLabel !in protocols) return false
        // Chip checks run before the haystack is built, so filtered-out servers never cost a
        // lookup.
        if (words.isEmpty()) return true
        val hay = haystack(s)
        return words.all { it in hay }
    }

    fun apply(
        list: List<ServerProfile>,
        favoriteIds: Set<String>,
        latencies: Map<String, Int> = emptyMap(),
    ): List<ServerProfile> {
        // An inactive filter returns the same list instance, not a copy.
        if (!active) return list
        return list.filter { matches(it, favoriteIds, latencies) }
    }

    companion object {
        private val SPACES = Regex("\\s+")
        private val ru = Locale.forLanguageTag("ru")
        private val ORDER = listOf("VLESS", "VMess", "Trojan", "SS", "Hysteria2", "WireGuard", "SOCKS")
        private val countries = ConcurrentHashMap<String, String>()

        // Normalized searchable text per profile; weak keys so dropped profiles are not kept alive.
        private val haystacks = Collections.synchronizedMap(WeakHashMap<ServerProfile, String>())

        fun normalize(text: String): String =
            text.lowercase(Locale.ROOT).replace('ё', 'е').replace(SPACES, " ").trim()

        /** Protocol chips, only where a choice exists: an all-VLESS list keeps its chip row empty. */
        fun protocolsOf(list: List<ServerProfile>): List<String> {
            val present = list.mapTo(linkedSetOf()) { it.protocolLabel }
            // A single protocol offers no choice, so no chips are shown.
            if (present.size < 2) return emptyList()
            // Known protocols keep the fixed chip order; unknown labels sort after them,
            // alphabetically among themselves.
            return present.sortedWith(compareBy({ ORDER.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it }))
        }

        /**
         * Country names for a flag, so typing "japan" or "япония" finds its servers. Country names
         * come from the JVM's locale data and never change, so they are memoized per flag: the search
         * haystack calls this once per server.
         */
        fun countryOf(flag: String?): String {
            // A flag is two surrogate pairs, four chars; anything shorter cannot hold two regional
            // letters.
            if (flag == null || flag.length < 4) return ""
            // codePointAt, not charAt: the emoji are surrogate pairs, so the second letter's point
            // sits two chars later.
            return countries.getOrPut(flag) {
                // Regional indicator symbols run from U+1F1E6 for A, so each point minus that base
                // is a letter index; a flag outside 0..25 caches an empty name.
                val a = flag.codePointAt(0) - 0x1F1E6
                val b = flag.codePointAt(2) - 0x1F1E6
                if (a !in 0..25 || b !in 0..25) return@getOrPut ""
                val code = "" + ('A' + a) + ('A' + b)
                val locale = Locale.Builder().setRegion(code).build()
                listOf(locale.getDisplayCountry(ru), locale.getDisplayCountry(Locale.ENGLISH), code)
                    .filter(String::isNotBlank).distinct().joinToString(" ")
            }
        }

        /**
         * Cached per profile, so the text is built once; a profile whose fields change keeps its
         * old text while equal keys map to it.
         */
        private fun haystack(s: ServerProfile): String = haystacks.getOrPut(s) {
            normalize(
                listOf(
                    s.name,
                    s.description,
                    s.protocolLabel,
                    s.transportSummary,
                    s.address,
                    countryOf(s.flag),
                ).joinToString(" ")
            )
        }
    }
}
