package android.net

import java.net.URI
import java.net.URLDecoder
import kotlin.text.Charsets

/**
 * Мини-мост `android.net.Uri` на ПК. Хранит произвольную строку и
 * даёт извлечь `host`.
 */
class Uri private constructor(private val raw: String) {
    companion object {
        fun parse(s: String): Uri = Uri(s)

        /**
         * Заменяет percent-encoded октеты (`%XX`) на соответствующие
         * символы, обращаясь с `+` буквально (а не как с пробелом).
         * При ошибке декодирования возвращает исходную строку,
         * для `null` — пустую.
         */
        fun decode(s: String?): String =
            if (s == null) "" else try {
                // Escaping plus first keeps it literal: "a+b%20c" decodes to "a+b c" instead of "a
                // b c".
                URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)
            } catch (_: Throwable) {
                // A malformed escape such as "%zz" returns the input unchanged rather than
                // failing.
                s
            }
    }

    /**
     * Парсит хост стандартным [URI] (java.net). При не-URI-строках
     * или пустом хосте возвращает `null`.
     */
    val host: String?
        get() = runCatching { URI(raw).host }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Returns exactly the string given to parse, with no normalisation.
     */
    override fun toString(): String = raw
}
