package com.nx.most.net

import java.net.URL

/**
 * Способ доставить HTTP GET. Реализация: [DirectTransport] (прямо).
 */
interface HttpTransport {
    /** GET [url] с заголовками [headers]; тело — не больше [maxBody] байт. */
    suspend fun get(url: URL, headers: List<Pair<String, String>>, maxBody: Int): HttpResponse
}
