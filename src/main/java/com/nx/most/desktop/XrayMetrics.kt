/*
 * Reads per-tag uplink and downlink byte counters from the stats.outbound object of a local JSON
 * endpoint. outbound makes one blocking request and turns every failure into null, while
 * awaitReady calls it on the IO dispatcher as a readiness probe until it answers or the process
 * dies.
 */
package com.nx.most.desktop

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Reads Xray's built-in expvar HTTP server on 127.0.0.1:[port]
 * for per-outbound traffic counters: stats.outbound.[tag].uplink/.downlink.
 */
internal class XrayMetrics(private val port: Int) {
    private val json = Json { ignoreUnknownKeys = true }

    /** tag -> (uplink, downlink) bytes. Null on any failure. */
    fun outbound(): Map<String, Pair<Long, Long>>? = try {
        val conn = URI.create("http://127.0.0.1:$port/debug/vars").toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 500
        conn.readTimeout = 1500
        try {
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = json.parseToJsonElement(body).jsonObject
            // A missing stats or outbound object gives an empty map, not null, so awaitReady still
            // counts the server as ready.
            val out = (root["stats"] as? JsonObject)?.get("outbound") as? JsonObject ?: return emptyMap()
            out.mapValues { (_, v) ->
                val o = v as? JsonObject
                // A missing or non-numeric counter becomes 0 and the tag is kept.
                val up = (o?.get("uplink") as? JsonPrimitive)?.longOrNull ?: 0L
                val down = (o?.get("downlink") as? JsonPrimitive)?.longOrNull ?: 0L
                up to down
            }
        } finally {
            conn.disconnect()
        }
    } catch (_: Throwable) {
        null
    }

    /** Poll until the endpoint answers, xray exits, or [timeoutMs] elapses. */
    suspend fun awaitReady(process: XrayProcess, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        // The deadline is in milliseconds on the monotonic clock.
        val deadline = System.nanoTime() / 1_000_000 + timeoutMs
        while (System.nanoTime() / 1_000_000 < deadline) {
            if (!process.alive) return@withContext false
            if (outbound() != null) return@withContext true
            // One attempt may block for up to 2 s of timeouts, so the loop can overrun timeoutMs.
            delay(150)
        }
        false
    }
}
