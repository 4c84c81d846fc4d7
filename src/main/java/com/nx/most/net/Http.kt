package com.nx.most.net

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Читает поток ответа, но не больше [max] байт. */
internal fun InputStream.readLimited(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16 * 1024)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // Throws as soon as the total exceeds max, so a body of exactly max bytes passes and
        // memory holds at most max plus one buffer.
        if (out.size() > max) throw BodyTooLargeException()
    }
    return out.toByteArray()
}

/**
 * Заголовок в UTF-8, прочитанный как Latin-1:
 * "Подписка" приходит как "ÐŸÐ¾Ð´Ð¿Ð¸ÑÐºÐ°". Если в строке есть символы
 * 0x80..0xFF — перекодируем; если результат не декодируется, строка остаётся как есть.
 */
internal fun fixLatin1(raw: String): String {
    // Pure ASCII needs no decoding and is returned as is.
    if (raw.none { it.code in 0x80..0xFF }) return raw
    val fixed = String(raw.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    return if ('\uFFFD' in fixed) raw else fixed
}
