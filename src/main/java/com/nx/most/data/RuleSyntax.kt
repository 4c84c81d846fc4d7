/*
 * Checks and normalizes routing rule values typed into the domain and IP fields, and returns
 * either a canonical prefixed string or a Russian message for the user. domain() branches on the
 * text before the first colon: hostnames go through host(), ext references go through ext(), and
 * unprefixed input, including pasted URLs, has its scheme, path, query and port stripped first. It
 * calls ip() to turn away bare addresses. ip() handles geoip and ext tags, then IPv4 through the
 * octet regex and IPv6 through validIpv6(), with an optional prefix length. GeoTags, when given,
 * is consulted only to reject unknown categories.
 */
package com.nx.most.data

import java.net.IDN
import java.util.Locale

/**
 * Проверка значений для правил маршрутизации.
 *
 * Пример:
 * ```
 * when (val r = RuleSyntax.domain(value, geo)) {
 *     is Ok -> store(r.value)
 *     is Bad -> show(r.reason)
 * }
 * ```
 *
 * Пустое regexp-значение [domain] отсекает отдельно сообщением
 * «пустое выражение».
 */
object RuleSyntax {

    /**
     * Ok holds the normalized value to store; Bad holds the message to show the user.
     */
    sealed interface Result {
        data class Ok(val value: String) : Result
        data class Bad(val reason: String) : Result
    }

    /** Доменные правила: domain/full/keyword/regexp/geosite/ext/ext-domain. */
    fun domain(raw: String, geo: GeoTags?): Result {
        val v = raw.trim()
        if (v.isEmpty()) return Result.Bad("пустое значение")

        val prefix = v.substringBefore(':', "").lowercase(Locale.ROOT)
        val body = v.substringAfter(':', v)
        return when (prefix) {
            "domain", "full" ->
                host(body)?.let { Result.Ok("$prefix:$it") }
                    ?: Result.Bad("некорректный домен")
            "keyword" -> body.trim().lowercase(Locale.ROOT)
                .takeIf { it.isNotEmpty() }?.let { Result.Ok("keyword:$it") }
                ?: Result.Bad("пустое слово")
            "regexp" -> (if (body.isEmpty()) "пустое выражение" else Re2.problem(body))
                ?.let { Result.Bad("ошибка в регулярном выражении: $it") }
                ?: Result.Ok("regexp:$body")
            "geosite" -> {
                val tag = body.trim().lowercase(Locale.ROOT)
                when {
                    tag.isEmpty() -> Result.Bad("не указана категория")
                    // When geo is null or its site list is empty, any non-empty category is
                    // accepted.
                    geo != null && geo.sites.isNotEmpty() && !geo.hasSite(tag) ->
                        Result.Bad("категории «$tag» нет в базе")
                    else -> Result.Ok("geosite:$tag")
                }
            }
            "ext", "ext-domain" -> ext(body, geo)
            // geoip относится к полю IP-адресов
            "geoip" -> Result.Bad("geoip указывается в поле IP-адресов")
            else -> {
                // Без префикса — обычный домен, в том числе взятый из URL
                val h = v.substringAfter("://").substringBefore('/')
                    .substringBefore('?')
                    // A single colon is a port after the host; IPv6 has more.
                    .let { if (it.count { c -> c == ':' } == 1) it.substringBefore(':') else it }
                    .removePrefix("*.").removePrefix(".")
                if (ip(h, null) is Result.Ok) {
                    // IP в доменном поле — подсказываем правильное поле
                    Result.Bad("это IP — укажите его в поле IP-адресов")
                } else {
                    host(h)?.let { Result.Ok("domain:$it") }
                        ?: Result.Bad("некорректный домен")
                }
            }
        }
    }

    /**
     * The body has the form "file:tag". A leading "!" is kept in the tag, but a name must follow
     * it. Unlike geosite, the category check runs whenever geo is non-null.
     */
    private fun ext(body: String, geo: GeoTags?): Result {
        val file = body.substringBefore(':', "").trim()
        val tag = body.substringAfter(':', "").trim().lowercase(Locale.ROOT)
        return when {
            !GeoTags.EXTRA_FILE.matches(file) ->
                Result.Bad("внешние файлы правил не поддерживаются")
            tag.removePrefix("!").isEmpty() ->
                Result.Bad("не указана категория")
            geo != null && !geo.hasExt(file, tag) ->
                Result.Bad("категории «$tag» нет в геобазе провайдера")
            else -> Result.Ok("ext:$file:$tag")
        }
    }

    /** Нормализует домен через IDN ToASCII и проверяет метки; null — если домен некорректен. */
    private fun host(raw: String): String? {
        // A trailing dot is dropped, so "example.com." becomes "example.com". The 253 limit is
        // checked before IDN conversion.
        val v = raw.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (v.isEmpty() || v.length > 253) return null
        // IDN.toASCII throws on invalid input; runCatching turns that into null.
        val ascii = runCatching { IDN.toASCII(v, IDN.ALLOW_UNASSIGNED) }.getOrNull()
            ?.lowercase(Locale.ROOT) ?: return null
        // Every label must be 1 to 63 characters long, so "a..b" fails on its empty label.
        return ascii.takeIf { h ->
            h.split('.').all { it.length in 1..63 && label.matches(it) }
        }
    }

    /** IP-правила: адрес или подсеть IPv4/IPv6, geoip, ext/ext-ip. */
    fun ip(raw: String, geo: GeoTags?): Result {
        val v = raw.trim()
        if (v.isEmpty()) return Result.Bad("пустое значение")
        // The tag is lower-cased, and a "!" prefix must be followed by a name.
        if (v.startsWith("geoip:", ignoreCase = true)) {
            val tag = v.substringAfter(':').trim().lowercase(Locale.ROOT)
            return when {
                tag.removePrefix("!").isEmpty() ->
                    Result.Bad("не указана категория")
                geo != null && geo.ips.isNotEmpty() && !geo.hasIp(tag) ->
                    Result.Bad("категории «$tag» нет в базе")
                else -> Result.Ok("geoip:$tag")
            }
        }
        // "file:tag" is passed on to ext(), the same check the domain path uses.
        if (v.startsWith("ext:", ignoreCase = true) ||
            v.startsWith("ext-ip:", ignoreCase = true)
        ) return ext(v.substringAfter(':'), geo)
        // geosite относится к полю доменов — подсказываем правильное поле
        if (v.startsWith("geosite:", ignoreCase = true)) {
            return Result.Bad("geosite указывается в поле доменов")
        }
        val addr = v.substringBefore('/')
        val mask = if (v.contains('/')) {
            v.substringAfter('/').toIntOrNull()
                ?: return Result.Bad("некорректная маска")
        } else null
        ipv4.matchEntire(addr)?.let {
            // The regex allows up to 999 in an octet, so the range is checked numerically here.
            if (it.groupValues.drop(1).any { o -> o.toInt() > 255 }) {
                return Result.Bad("некорректный IPv4")
            }
            if (mask != null && mask !in 0..32) {
                return Result.Bad("маска IPv4 — от 0 до 32")
            }
            // An IPv4 value is returned as trimmed, while IPv6 below is lower-cased and rebuilt.
            return Result.Ok(v)
        }
        // IPv6: разрешаем не более одного сжатия «::»; без него ровно 8 групп,
        // со сжатием — меньше 8, допуская на конце IPv4-хвост (::ffff:1.2.3.4)
        val a6 = addr.lowercase(Locale.ROOT)
        // Only hex digits, colons and dots are allowed before the structural check.
        if (':' !in a6 ||
            !a6.all { it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' } ||
            !validIpv6(a6)
        ) {
            return Result.Bad("некорректный IP-адрес")
        }
        if (mask != null && mask !in 0..128) return Result.Bad("маска IPv6 — от 0 до 128")
        return Result.Ok(if (mask != null) "$a6/$mask" else a6)
    }

    private fun validIpv6(s: String): Boolean {
        if (s.count { it == ':' } < 2 || ":::" in s) return false
        if (Regex("::").findAll(s).count() > 1) return false
        // A single colon at either end leaves an empty group outside "::".
        if (s.startsWith(':') && !s.startsWith("::") || s.endsWith(':') && !s.endsWith("::")) return false
        // A dotted last segment is an embedded IPv4 address and is counted as two groups.
        val tail = s.split(':').last()
        val v4 = '.' in tail
        if (v4 && ipv4.matchEntire(tail) == null) return false
        val groups = (if (v4) s.split(':').dropLast(1) else s.split(':'))
        if (groups.any { it.length > 4 }) return false
        val count = groups.count { it.isNotEmpty() } + if (v4) 2 else 0
        return if ("::" in s) count < 8 else count == 8
    }

    /** Снимает префикс «keyword:» со значения для передачи в xray. */
    fun toXrayDomain(v: String): String =
        if (v.startsWith("keyword:")) v.removePrefix("keyword:") else v

    /**
     * Labels may contain underscores but must not begin or end with a hyphen.
     */
    private val label = Regex("^[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?$")
    private val ipv4 =
        Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
}
