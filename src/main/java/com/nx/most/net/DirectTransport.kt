/*
 * Sends one HTTP GET over a plain HttpURLConnection inside cancellableIo, and keeps the open
 * connection in an AtomicReference so the callback given to cancellableIo can disconnect it while
 * the request runs. Response header names are lowercased and their values pass through fixLatin1.
 * The body is read only for 2xx codes, capped at maxBody bytes.
 */
package com.nx.most.net

import com.nx.most.util.cancellableIo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

/** HTTP напрямую: обычное соединение через [HttpURLConnection]. */
object DirectTransport : HttpTransport {
    override suspend fun get(url: URL, headers: List<Pair<String, String>>, maxBody: Int): HttpResponse {
        val current = AtomicReference<HttpURLConnection?>()
        return cancellableIo({ current.get()?.disconnect() }) {
            val conn = (url.openConnection() as? HttpURLConnection)
                ?: throw IOException("некорректная ссылка")
            current.set(conn)
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                // Redirects are not followed, so a 3xx response comes back with its own code and
                // an empty body.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                for ((key, value) in headers) conn.setRequestProperty(key, value)
                val code = conn.responseCode
                val responseHeaders = HashMap<String, String>()
                for ((key, values) in conn.headerFields) {
                    // When a header repeats, only its last value is kept.
                    if (key != null && values.isNotEmpty()) responseHeaders[key.lowercase()] = fixLatin1(values.last())
                }
                val body = if (code in 200..299) conn.inputStream.use { it.readLimited(maxBody) } else ByteArray(0)
                HttpResponse(code, responseHeaders, body)
            } finally {
                conn.disconnect()
            }
        }
    }
}
