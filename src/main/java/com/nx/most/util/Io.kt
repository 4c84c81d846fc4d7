package com.nx.most.util

import java.net.InetAddress
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Блокирующий ввод-вывод [block] в пуле IO. Отмена корутины вызывает [cancel], который закрывает
 * соединение и так прерывает зависшее чтение.
 */
suspend fun <T> cancellableIo(cancel: () -> Unit, block: () -> T): T = coroutineScope {
    // The blocking work runs in a child, so this coroutine can be cancelled while it blocks.
    // coroutineScope still waits for block to return, so cancel() must make it return.
    val work = async(Dispatchers.IO) { block() }
    try {
        work.await()
    } catch (e: CancellationException) {
        // Runs only on cancellation, not when block itself throws.
        cancel()
        throw e
    }
}

/** Выдан ли сертификат сессии на [host]: имя из subjectAltName (с * на месте одной метки) или IP. */
fun verifyHostname(host: String, session: SSLSession): Boolean {
    // Only the leaf certificate is checked. No certificate means no match.
    val cert = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
    val name = host.lowercase().trimEnd('.')
    // A colon (IPv6) or only digits and dots makes the host an IP, which matches only iPAddress
    // entries.
    val ip = name.contains(':') || name.all { it.isDigit() || it == '.' }
    return cert.subjectAlternativeNames.orEmpty().any { entry ->
        val value = (entry[1] as? String)?.lowercase()?.trimEnd('.') ?: return@any false
        when (entry[0]) {
            // Type 7 is iPAddress. Comparing parsed addresses lets different spellings of the same
            // IPv6 address match, and a parse failure counts as no match.
            7 -> ip && runCatching { InetAddress.getByName(value) == InetAddress.getByName(name) }.getOrDefault(false)
            // Type 2 is dNSName. "*.example.org" matches "a.example.org" but neither "example.org"
            // nor "a.b.example.org". indexOf > 0 rejects ".example.org".
            2 -> !ip && (value == name || value.startsWith("*.") &&
                name.substringAfter('.', "") == value.substring(2) && name.indexOf('.') > 0)
            else -> false
        }
    }
}
