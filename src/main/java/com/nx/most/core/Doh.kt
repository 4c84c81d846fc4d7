package com.nx.most.core

import android.os.SystemClock
import android.util.Log
import com.nx.most.net.SocksTransport
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Резолв имён через JSON DNS-over-HTTPS с кэшем ответов.
 */
object Doh {

    private val ENDPOINTS = listOf(
        "https://1.1.1.1/dns-query",   // JSON-DoH Cloudflare
        "https://8.8.8.8/resolve",     // JSON-DoH Google
    )

    /**
     * A cached answer lives for ten minutes; an empty list from NXDOMAIN is cached the same way.
     */
    private const val TTL_MS = 10 * 60_000L
    private const val TIMEOUT_MS = 3_000
    private const val DOWN_MS = 60_000L  // после полного сбоя столько не пробовать снова

    private class Entry(val at: Long, val addresses: List<InetAddress>)
    private val cache = ConcurrentHashMap<String, Entry>()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var downUntil = 0L

    /**
     * Резолв через DoH. Для «такого имени нет» возвращает [] (а не бросает
     * UnknownHost). Возвращает null, когда ни один DoH-эндпоинт не дал ответа.
     */
    fun resolve(host: String): List<InetAddress>? {
        // "Example.COM." and "example.com" share one cache entry.
        val key = host.lowercase().trimEnd('.')
        val now = SystemClock.elapsedRealtime()
        cache[key]?.let { if (now - it.at < TTL_MS) return it.addresses }
        // Недавно уже не достучались до DoH — не тратить на это каждый коннект.
        if (now < downUntil) return null

        // Сначала A; AAAA — только если A пуст.
        val v4 = query(key, 1) ?: run {
            // Only a failed A lookup marks DoH as down; a failed AAAA lookup returns null and caches
            // nothing.
            downUntil = SystemClock.elapsedRealtime() + DOWN_MS
            return null
        }
        // Type 28 is AAAA and is asked only when A returned no addresses, so a dual-stack name
        // caches IPv4 only.
        val out = if (v4.isNotEmpty()) v4 else (query(key, 28) ?: return null)
        cache[key] = Entry(now, out)
        return out
    }

    /** DoH по одному имени от первого ответившего эндпоинта. null — ни один не ответил. */
    private fun query(name: String, type: Int): List<InetAddress>? {
        for (endpoint in ENDPOINTS) {
            val url = URL("$endpoint?name=${URLEncoder.encode(name, "UTF-8")}&type=$type")
            val conn = runCatching { url.openConnection() as HttpURLConnection }.getOrNull()
                ?: continue
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.useCaches = false
                conn.setRequestProperty("Accept", "application/dns-json")
                // A non-200 reply moves on to the next endpoint; the finally block still
                // disconnects.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) continue

                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val root = json.parseToJsonElement(body).jsonObject
                val status = root["Status"]?.jsonPrimitive?.intOrNull ?: continue
                // 0 = NOERROR, 3 = NXDOMAIN. Всё остальное — «попробуй другой».
                if (status == 3) return emptyList()
                if (status != 0) continue
                val answers = root["Answer"]?.jsonArray ?: emptyList()
                return answers.mapNotNull { el ->
                    val o = el.jsonObject
                    // Records of another type, such as CNAME entries in the chain, are dropped.
                    if (o["type"]?.jsonPrimitive?.int != type) return@mapNotNull null
                    o["data"]?.jsonPrimitive?.content?.let { SocksTransport.literal(it) }
                }
            } catch (e: Exception) {
                // Parse errors and timeouts are logged and the next endpoint is tried; null is
                // returned after all fail.
                Log.i("MostDoh", "$endpoint: ${e.javaClass.simpleName}")
            } finally {
                conn.disconnect()
            }
        }
        return null
    }
}
