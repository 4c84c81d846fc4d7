package com.nx.most.net

import java.util.Locale

/** HTTP-ответ одного запроса. Заголовки приведены к нижнему регистру. */
class HttpResponse(
    val code: Int,
    private val headers: Map<String, String>,
    val body: ByteArray,
) {
    /** Значение заголовка (без учёта регистра имени) или null. */
    fun header(name: String): String? = headers[name.lowercase()]?.trim()?.ifEmpty { null }
}
